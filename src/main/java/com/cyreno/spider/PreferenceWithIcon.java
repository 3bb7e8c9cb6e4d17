/*
 * Shows a bitmap icon in a preference row's widget area and runs an optional action on long press.
 * setIconBitmap may come before or after the row view exists: it stores the bitmap and applies it
 * at once if bound, and onBindView reapplies it on each bind.
 */
package com.cyreno.spider;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.cyreno.sfl.common.Shared;

public class PreferenceWithIcon extends Preference implements View.OnLongClickListener {

    private static final int RIGHT_PADDING_DP_LANDSCAPE = 10;
    private static final int RIGHT_PADDING_DP_PORTRAIT = 0;
    private Bitmap iconBitmap;
    private ImageView iconImageView;
    private Runnable longPressAction;

    //-----------------------------
    // Constructors
    //-----------------------------

    public PreferenceWithIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.preference_with_icon);
    }

    public PreferenceWithIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_with_icon);
    }

    public PreferenceWithIcon(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_with_icon);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        iconImageView = (ImageView) view.findViewById(R.id.preferenceWithIconImageView);
        if (iconImageView != null) {
            if (iconBitmap != null) {
                iconImageView.setImageBitmap(iconBitmap);
            }

            int rightPaddingDp = RIGHT_PADDING_DP_PORTRAIT;
            DisplayMetrics metrics = Shared.getDisplayMetrics();
            // Wider than tall counts as landscape (10 dp right padding); a square or tall display
            // gets 0 dp.
            if (metrics.widthPixels > metrics.heightPixels) {
                rightPaddingDp = RIGHT_PADDING_DP_LANDSCAPE;
            }
            iconImageView.setPadding(iconImageView.getPaddingLeft(),
                    iconImageView.getPaddingTop(),
                    (int) Shared.convertDpToPixel(rightPaddingDp),
                    iconImageView.getPaddingBottom());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (longPressAction != null) {
            longPressAction.run();
        }
        return true;
    }

    public void setIconBitmap(Bitmap bitmap) {
        iconBitmap = bitmap;
        if (iconImageView != null) {
            iconImageView.setImageBitmap(bitmap);
        }
    }

    public void setLongPressAction(Runnable runnable) {
        this.longPressAction = runnable;
    }
}
