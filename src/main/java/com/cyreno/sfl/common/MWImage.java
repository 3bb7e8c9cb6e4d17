package com.cyreno.sfl.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * An image given either by a drawable resource id, or by a resource name prefix and the pixel
 * sizes it comes in (prefix + size, e.g. "ad_banner_solitaire_640"). The first size is the one for
 * a screen of density 1; the size best for the screen's density is taken.
 */
public class MWImage
{
    private final int resourceID;
    private final String namePrefix;
    private final int[] sizes;

    public MWImage(int resourceID)
    {
        this.resourceID = resourceID;
        this.namePrefix = null;
        this.sizes = null;
    }

    public MWImage(String namePrefix, int... sizes)
    {
        this.resourceID = 0;
        this.namePrefix = namePrefix;
        this.sizes = sizes;
    }

    public Drawable getDrawable()
    {
        Context context = SFLApp.getContext();
        int id = resourceID;
        if (namePrefix != null)
        {
            int targetSize = Math.round(sizes[0] * Shared.getDisplayMetrics().density);
            id = Shared.getDrawableIDBestForSize(context, namePrefix, sizes, targetSize);
        }
        return Shared.getDrawableFromID(context, id);
    }
}
