/*
 * Builds and shows a custom Dialog over the main activity from values set beforehand by the
 * setters. show() creates fresh views each time and closes any box still showing. It makes the
 * buttons through makeButton, calls layoutViews and then shows the dialog. The static field
 * showing holds the box currently on screen. It lets onSizeChanged lay that box out again and lets
 * a new box replace it. It is cleared by dismiss() and by the dialog's dismiss listener. Button
 * taps go through dismiss() and so never run the cancel action.
 */
package com.cyreno.sfl.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A popup message over the main activity: title, main image, main text and one or two buttons,
 * each with its text, colours and action. A button closes the box, then runs its action (if any);
 * the back key closes it and runs the cancel action (if any). Only one box shows at a time.
 */
public class MessageBox
{
    public static final int GREEN_BUTTON_COLOR = Color.rgb(46, 158, 62);
    public static final int RED_BUTTON_COLOR = Color.rgb(198, 40, 40);
    public static final int BLUE_BUTTON_COLOR = Color.rgb(30, 111, 208);
    public static final int GRAY_BUTTON_COLOR = Color.rgb(138, 138, 138);

    /**
     * Only set once a dialog is actually showing. Each path that clears it first checks that it
     * still points to this box.
     */
    private static MessageBox showing;

    private String titleText;
    private String mainText;
    private int mainImageID;
    private int button1TextID, button2TextID;
    private Runnable button1Action, button2Action, cancelAction;
    private int button1UpColor = BLUE_BUTTON_COLOR, button1DownColor = Color.WHITE;
    private int button2UpColor = BLUE_BUTTON_COLOR, button2DownColor = Color.WHITE;

    private Dialog dialog;
    private LinearLayout root;
    private TextView titleView, mainTextView;
    private ImageView imageView;
    private ScrollView scrollView;
    private MWRoundedView button1, button2;

    public void setTitleText(int stringID)
    {
        setTitleText(SFLApp.getContext().getString(stringID));
    }

    public void setTitleText(String text)
    {
        titleText = text;
    }

    public void setMainText(int stringID)
    {
        setMainText(SFLApp.getContext().getString(stringID));
    }

    public void setMainText(String text)
    {
        mainText = text;
    }

    public void setMainImage(int drawableID)
    {
        mainImageID = drawableID;
    }

    public void setButton1(int textID, Runnable action)
    {
        button1TextID = textID;
        button1Action = action;
    }

    public void setButton2(int textID, Runnable action)
    {
        button2TextID = textID;
        button2Action = action;
    }

    /**
     * upColor is the button face, downColor the face while pressed; the text takes the other one.
     */
    public void setButton1Colors(int upColor, int downColor)
    {
        button1UpColor = upColor;
        button1DownColor = downColor;
    }

    public void setButton2Colors(int upColor, int downColor)
    {
        button2UpColor = upColor;
        button2DownColor = downColor;
    }

    public Runnable getButton1Action()
    {
        return button1Action;
    }

    public void setCancelAction(Runnable action)
    {
        cancelAction = action;
    }

    /**
     * Shows the box over the main activity; nothing happens without one. A box already showing is
     * closed without its actions.
     */
    public void show()
    {
        Activity activity = SFLApp.getMainActivity();
        if (activity == null)
        {
            return;
        }
        if (showing != null)
        {
            // The old box is closed through dismiss(), not cancel, so neither its cancel action
            // nor its button actions run.
            showing.dismiss();
        }

        titleView = new TextView(activity);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(titleText);

        imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        if (mainImageID != 0)
        {
            imageView.setImageResource(mainImageID);
        }
        else
        {
            // With no image id, the image takes no space in the layout.
            imageView.setVisibility(View.GONE);
        }

        mainTextView = new TextView(activity);
        mainTextView.setTextColor(Color.WHITE);
        mainTextView.setGravity(Gravity.CENTER);
        mainTextView.setText(mainText);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(imageView);
        content.addView(mainTextView);
        scrollView = new ScrollView(activity);
        scrollView.addView(content);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        button1 = makeButton(activity, button1TextID, button1UpColor, button1DownColor, button1Action);
        buttons.addView(button1);
        // Button 1 is always added; button 2 appears only when its text id is not 0.
        if (button2TextID != 0)
        {
            button2 = makeButton(activity, button2TextID, button2UpColor, button2DownColor, button2Action);
            buttons.addView(button2);
        }

        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int frameID = SFLApp.Resource.DRAWABLE_MESSAGE_BOX_FRAME_BLACK.getID();
        // A frame drawable id of 0 means there is none, so a nearly opaque dark fill is used
        // instead.
        if (frameID != 0)
        {
            root.setBackgroundResource(frameID);
        }
        else
        {
            root.setBackgroundColor(Color.argb(235, 20, 20, 20));
        }
        root.addView(titleView);
        root.addView(scrollView);
        root.addView(buttons);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside the box do not close it; the back key cancels it, which is the only way
        // to reach the cancel listener here.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface d)
            {
                if (cancelAction != null)
                {
                    cancelAction.run();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface d)
            {
                // By the time this listener runs, a newer box may already be in showing; the check
                // keeps that newer box from being cleared.
                if (showing == MessageBox.this)
                {
                    showing = null;
                }
            }
        });
        // Views are sized before the dialog is shown, so the box opens at its final size.
        layoutViews();
        Shared.showDialog(dialog);
        // showing is set only when the dialog really ended up on screen. That way onSizeChanged
        // never lays out a box that did not open.
        if (dialog.isShowing())
        {
            showing = this;
        }
    }

    /**
     * Lays the box that is showing out again for the app's new size.
     */
    public static void onSizeChanged()
    {
        if (showing != null)
        {
            showing.layoutViews();
        }
    }

    private MWRoundedView makeButton(Activity activity, int textID, int upColor, int downColor, final Runnable action)
    {
        MWRoundedView button = new MWRoundedView(activity);
        button.setText(textID);
        button.setTypeface(null, Typeface.BOLD);
        button.setBackgroundColors(upColor, downColor);
        // The text uses the colours the other way round: down colour on the up face and up colour
        // on the down face. A disabled button gets colour 0.
        button.setTextColors(downColor, upColor, 0);
        button.setRounded(0f, true);
        // Example: a 1080 px wide app gives 119 px buttons, and 0.45 of that is about 54 px text.
        button.setTextSizePercentage(0.45f);
        button.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The box closes before the action runs, so the action can itself show a new box
                // without this one then closing it.
                dismiss();
                if (action != null)
                {
                    action.run();
                }
            }
        });
        return button;
    }

    private void dismiss()
    {
        if (dialog != null && dialog.isShowing())
        {
            try
            {
                dialog.dismiss();
            }
            catch (Exception e)
            {
                // the activity's window is already gone
            }
        }
        if (showing == this)
        {
            showing = null;
        }
    }

    /**
     * Sizes everything from the app's width and height: the box is 85% of the shorter side wide
     * and at most 90% of the height tall; the text scrolls when it does not fit.
     */
    private void layoutViews()
    {
        // All sizes come from the app's width and height. Example for 1080x1920: boxWidth 918, pad
        // round(45.9) = 46, buttonHeight round(119.34) = 119, title text 59.67 px, main text 45.9
        // px, image 275 px tall.
        int width = SFLApp.getListener().getWidth();
        int height = SFLApp.getListener().getHeight();
        int boxWidth = Math.round(Math.min(width, height) * 0.85f);
        int pad = Math.round(boxWidth * 0.05f);
        int buttonHeight = Math.round(boxWidth * 0.13f);

        root.setPadding(pad, pad, pad, pad);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, boxWidth * 0.065f);
        titleView.setPadding(0, 0, 0, pad / 2);
        mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, boxWidth * 0.05f);
        mainTextView.setPadding(0, pad / 2, 0, pad / 2);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(Math.min(boxWidth, height) * 0.3f)));

        // Width 0 with weight 1 splits the row equally between one or two buttons. Button 2 gets
        // its own copy of the params rather than sharing one object.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, buttonHeight, 1f);
        buttonParams.setMargins(pad / 2, pad / 2, pad / 2, 0);
        button1.setLayoutParams(buttonParams);
        if (button2 != null)
        {
            button2.setLayoutParams(new LinearLayout.LayoutParams(buttonParams));
        }

        // The scroll area gets what is left of 90% of the height once title and buttons are in.
        int innerWidth = boxWidth - 2 * pad;
        titleView.measure(View.MeasureSpec.makeMeasureSpec(innerWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        View content = scrollView.getChildAt(0);
        content.measure(View.MeasureSpec.makeMeasureSpec(innerWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Subtracts the top and bottom padding, the title, the button row and its pad/2 top
        // margin. In the example, that is 1728 - 92 - title - 119 - 23.
        int maxScroll = Math.round(height * 0.9f) - 2 * pad - titleView.getMeasuredHeight() - buttonHeight - pad / 2;
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(0, Math.min(content.getMeasuredHeight(), maxScroll))));

        // The window is pinned to boxWidth wide, and its height wraps the content sized above.
        dialog.getWindow().setLayout(boxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
