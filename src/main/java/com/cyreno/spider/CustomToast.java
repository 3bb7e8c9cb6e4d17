package com.cyreno.spider;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A message shown over an activity's content for a given time, with its own colours and
 * position. The messages of an activity sit in one layout over its content; a new message
 * replaces the one on screen, and destroyLayout removes the layout (the activities call it when
 * paused).
 */
public class CustomToast
{
    public enum Position { TOP_CENTER, BOTTOM_CENTER, CENTER }

    private static final String LAYOUT_TAG = "CustomToastLayout";

    private final Activity activity;
    private final String text;
    private final long duration;
    private int backgroundColor = 0xE0303030;
    private int textColor = Color.WHITE;
    private Position position = Position.BOTTOM_CENTER;

    private CustomToast(Activity activity, String text, long duration)
    {
        this.activity = activity;
        this.text = text;
        this.duration = duration;
    }

    /**
     * context must be the activity the message is shown over.
     */
    public static CustomToast makeText(Context context, String text, Long durationMs)
    {
        return new CustomToast((Activity) context, text, durationMs);
    }

    public void setBackgroundColor(int color)
    {
        backgroundColor = color;
    }

    public void setTextColor(int color)
    {
        textColor = color;
    }

    public void setPosition(Position position)
    {
        this.position = position;
    }

    public void show()
    {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null)
            return;
        FrameLayout layout = (FrameLayout) content.findViewWithTag(LAYOUT_TAG);
        if (layout == null)
        {
            // Not clickable, so touches go through to the views below.
            layout = new FrameLayout(activity);
            layout.setTag(LAYOUT_TAG);
            content.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        layout.bringToFront();
        layout.removeAllViews();

        float density = activity.getResources().getDisplayMetrics().density;
        final TextView message = new TextView(activity);
        message.setText(text);
        message.setTextColor(textColor);
        message.setTextSize(16);
        message.setGravity(Gravity.CENTER);
        int pad = (int) (12 * density);
        message.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(8 * density);
        message.setBackground(background);

        int gravity = Gravity.CENTER_HORIZONTAL
                | (position == Position.TOP_CENTER ? Gravity.TOP : position == Position.BOTTOM_CENTER ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        int margin = (int) (48 * density);
        params.setMargins(pad, margin, pad, margin);
        layout.addView(message, params);

        // A Handler rather than View.postDelayed, which waits for the view to be attached.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) message.getParent();
                if (parent != null)
                    parent.removeView(message);
            }
        }, duration);
    }

    /**
     * Removes the activity's message layout and the message on it.
     */
    public static void destroyLayout(Activity activity)
    {
        View content = activity.findViewById(android.R.id.content);
        if (content == null)
            return;
        View layout = content.findViewWithTag(LAYOUT_TAG);
        if (layout != null)
            ((ViewGroup) layout.getParent()).removeView(layout);
    }
}
