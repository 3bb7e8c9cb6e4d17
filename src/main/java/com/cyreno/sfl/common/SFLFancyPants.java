package com.cyreno.sfl.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

/**
 * Drawables for the layout nodes of MWXmlLayout screens, looked up by node name in the app's
 * drawables. A node name such as "Img_Global_PopUp_BG_" is lower-cased and tried with, in turn, a
 * device and an orientation suffix ("img_global_popup_bg_tab_l"), an orientation suffix only
 * ("img_global_popup_bg_l") and no suffix ("img_global_popup_bg"). Device suffixes are "pho",
 * "4s" and "tab", as the layout mockups name them; orientation suffixes are "p" and "l".
 */
public class SFLFancyPants
{
    /**
     * Device classes, each with the screen aspect (long side over short side) its layouts are drawn for.
     */
    public enum DeviceType
    {
        PHONE(16f / 9f, "pho"), PHONE_WIDE(3f / 2f, "4s"), TABLET(4f / 3f, "tab");

        private final float desiredAspect;
        private final String suffix;

        DeviceType(float desiredAspect, String suffix)
        {
            this.desiredAspect = desiredAspect;
            this.suffix = suffix;
        }

        public float getDesiredAspect()
        {
            return desiredAspect;
        }
    }

    /**
     * Tablet from 600 dp on the short side; otherwise the phone class whose aspect is nearer the
     * screen's.
     */
    public static DeviceType getDeviceType()
    {
        DisplayMetrics metrics = Shared.getDisplayMetrics();
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        if (shortSide / metrics.density >= 600)
        {
            return DeviceType.TABLET;
        }
        float aspect = (float) longSide / shortSide;
        float midAspect = (DeviceType.PHONE.desiredAspect + DeviceType.PHONE_WIDE.desiredAspect) / 2;
        return aspect < midAspect ? DeviceType.PHONE_WIDE : DeviceType.PHONE;
    }

    public static boolean isDeviceTablet()
    {
        return getDeviceType() == DeviceType.TABLET;
    }

    /**
     * The node's drawable at its own size, or null when the app has none.
     */
    public static Drawable getDrawable(String name, boolean isPortrait)
    {
        Context context = SFLApp.getContext();
        String base = name.toLowerCase(Locale.US);
        String orientation = isPortrait ? "p" : "l";
        String[] candidates = {base + getDeviceType().suffix + "_" + orientation, base + orientation, base.replaceAll("_+$", "")};
        for (String candidate : candidates)
        {
            int id = context.getResources().getIdentifier(candidate, "drawable", context.getPackageName());
            if (id != 0)
            {
                return context.getResources().getDrawable(id);
            }
        }
        return null;
    }

    /**
     * The node's drawable (a nine-patch stretches) rendered into a BitmapDrawable at the size of
     * the view's layout params. The drawable unchanged when that size is not set yet; null when
     * the app has none.
     */
    public static Drawable getDrawable(String name, boolean isPortrait, View sizeTo)
    {
        Drawable drawable = getDrawable(name, isPortrait);
        ViewGroup.LayoutParams params = sizeTo.getLayoutParams();
        if (drawable == null || params == null || params.width <= 0 || params.height <= 0)
        {
            return drawable;
        }
        Bitmap bitmap = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.ARGB_8888);
        renderNinePatchToBitmap(drawable, bitmap, params.width, params.height);
        return new BitmapDrawable(SFLApp.getContext().getResources(), bitmap);
    }

    /**
     * Button background: prefix + "pressed_" while pressed, prefix + "normal_" otherwise, each
     * sized to the button.
     */
    public static Drawable getButtonDrawables(View button, String prefix, boolean isPortrait)
    {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, getDrawable(prefix + "pressed_", isPortrait, button));
        states.addState(new int[0], getDrawable(prefix + "normal_", isPortrait, button));
        return states;
    }

    /**
     * Draws src stretched to width x height at the top left of dst.
     */
    public static void renderNinePatchToBitmap(Drawable src, Bitmap dst, int width, int height)
    {
        src.setBounds(0, 0, width, height);
        src.draw(new Canvas(dst));
    }
}
