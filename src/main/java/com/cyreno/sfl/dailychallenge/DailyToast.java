package com.cyreno.sfl.dailychallenge;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLApp;

/**
 * A one-line message near the top of the window in the dailytoast layout. A loading toast (a daily
 * deal is being fetched) shows an hourglass and a close button that cancels the request, and stays
 * until dismissed; any other toast goes away by itself after a few seconds.
 */
public class DailyToast
{
    private static final long SHOW_MILLIS = 3000;

    private static PopupWindow popupWindow;
    private static View toastView;

    private static final Runnable dismissRunnable = new Runnable()
    {
        public void run()
        {
            dismiss();
        }
    };

    public static void show(String text, boolean loading)
    {
        dismiss();
        try
        {
            Activity activity = SFLApp.getMainActivity();
            toastView = LayoutInflater.from(activity).inflate(SFLApp.Resource.LAYOUT_DAILY_TOAST.getID(), null, false);
            ((TextView) toastView.findViewById(SFLApp.Resource.ID_DAILY_TOAST_TEXT.getID())).setText(text);
            ((ImageView) toastView.findViewById(SFLApp.Resource.ID_DAILY_TOAST_ICON.getID())).setImageResource(loading
                    ? SFLApp.Resource.DRAWABLE_DAILY_LOAD_ICON_HOURGLASS.getID() : SFLApp.Resource.DRAWABLE_DAILY_TOOL_100.getID());
            View closeButton = toastView.findViewById(SFLApp.Resource.ID_DAILY_TOAST_CLOSE_BUTTON.getID());
            closeButton.setVisibility(loading ? View.VISIBLE : View.GONE);
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    dismiss();
                    SFLApp.getListener().onDailyToastCancelRequested();
                }
            });

            popupWindow = new PopupWindow(toastView, getToastWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, false);
            popupWindow.setAnimationStyle(SFLApp.Resource.STYLE_DAILY_TOAST_POPUP.getID());
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, getToastTop());
            if (!loading)
            {
                toastView.postDelayed(dismissRunnable, SHOW_MILLIS);
            }
        }
        catch (Throwable t)
        {
            Log.e("DailyToast", "Exception in show()", t);
            popupWindow = null;
            toastView = null;
        }
    }

    public static void dismiss()
    {
        if (popupWindow != null)
        {
            toastView.removeCallbacks(dismissRunnable);
            try
            {
                popupWindow.dismiss();
            }
            catch (Throwable t)
            {
                // the window may already be gone with its activity
            }
            popupWindow = null;
            toastView = null;
        }
    }

    /**
     * Keeps the toast's width and place in step with the window after a rotation.
     */
    public static void onSizeChanged()
    {
        if (popupWindow != null)
        {
            popupWindow.update(0, getToastTop(), getToastWidth(), -1);
        }
    }

    private static int getToastWidth()
    {
        return Math.round(0.8f * Math.min(SFLApp.getListener().getWidth(), SFLApp.getListener().getHeight()));
    }

    private static int getToastTop()
    {
        return SFLApp.getListener().getHeight() / 8;
    }
}
