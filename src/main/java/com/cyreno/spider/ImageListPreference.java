/*
 * Reads the entryImages drawables once in the constructor. onPrepareDialogBuilder then fills the
 * choice dialog with the preference's entries, putting the image with the same index at the left
 * of each row. A tap stores that entry's value if the change listener agrees, and closes the
 * dialog either way. Entries past the end of the image array, or every entry when the attribute is
 * missing, show as text only.
 */
package com.cyreno.spider;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * A ListPreference whose choice list shows an image beside each entry (the card-face choice,
 * cfPref). The images come from the un-namespaced XML attribute entryImages, an array of
 * drawables in entry order, e.g. entryImages="@array/cfImages".
 */
public class ImageListPreference extends ListPreference
{
    private Drawable[] images;

    public ImageListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The namespace is null and the default is 0, so a missing attribute leaves images null
        // and every row plain.
        int arrayId = attrs.getAttributeResourceValue(null, "entryImages", 0);
        if (arrayId != 0)
        {
            TypedArray array = context.getResources().obtainTypedArray(arrayId);
            images = new Drawable[array.length()];
            for (int i = 0; i < images.length; i++)
                images[i] = array.getDrawable(i);
            // The drawables have already been taken out of the array, so they stay usable after
            // recycle.
            array.recycle();
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        final CharSequence[] entries = getEntries();
        final CharSequence[] values = getEntryValues();
        // 64dp in pixels: a density of 2 gives 128.
        final int height = (int) (64 * getContext().getResources().getDisplayMetrics().density);

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(),
                android.R.layout.select_dialog_singlechoice, android.R.id.text1, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                Drawable image = (images != null && position < images.length) ? images[position] : null;
                if (image != null) {
                    // Scaled to the row height, keeping its proportions.
                    int h = image.getIntrinsicHeight() > 0 ? image.getIntrinsicHeight() : height;
                    int w = image.getIntrinsicWidth() > 0 ? image.getIntrinsicWidth() : height;
                    // A 100 by 200 drawable at height 128 gets width 100*128/200 = 64. A drawable
                    // with no intrinsic size (-1) falls back to height for both sides and comes
                    // out square.
                    image.setBounds(0, 0, w * height / h, height);
                    row.setCompoundDrawablePadding(height / 4);
                }
                // This runs even when image is null, so a recycled row loses the image it had for
                // an earlier position.
                row.setCompoundDrawables(image, null, null, null);
                return row;
            }
        };

        // findIndexOfValue gives -1 when the current value is not one of the entry values, and
        // then no row starts checked.
        builder.setSingleChoiceItems(adapter, findIndexOfValue(getValue()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = values[which].toString();
                if (callChangeListener(value))
                    setValue(value);
                dialog.dismiss();
            }
        });
        // A tap on an entry chooses it, so there is no OK button.
        builder.setPositiveButton(null, null);
    }
}
