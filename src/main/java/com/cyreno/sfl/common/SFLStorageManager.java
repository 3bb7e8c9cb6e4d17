/*
 * A singleton over the app's SharedPreferences. Each put and remove goes into one lazily created
 * editor that all callers share, so a chain such as putInt(...).putString(...).commit() is written
 * together. commit hands the buffered edits to apply() and drops the editor, so the next put
 * starts a fresh one. Gets read the preferences directly: a put that has not been committed is not
 * visible, while a committed one is visible at once even before the disk write ends. Int lists are
 * stored as strings.
 */
package com.cyreno.sfl.common;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistent key/value store of the library over the app's SharedPreferences
 * (SFLApp.getListener().getSharedPreferences()). Puts and removes are buffered in one editor and
 * chain; nothing is written until commit(). Gets read the committed values.
 */
public class SFLStorageManager
{
    private static SFLStorageManager self;

    /**
     * Null means nothing is pending; otherwise it holds every uncommitted edit from any caller.
     */
    private SharedPreferences.Editor editor;

    public static synchronized SFLStorageManager instance()
    {
        if (self == null)
        {
            self = new SFLStorageManager();
        }
        return self;
    }

    private SharedPreferences prefs()
    {
        // Looked up on every call rather than cached.
        return SFLApp.getListener().getSharedPreferences();
    }

    private SharedPreferences.Editor editor()
    {
        if (editor == null)
        {
            editor = prefs().edit();
        }
        return editor;
    }

    public SFLStorageManager putString(String key, String value)
    {
        editor().putString(key, value);
        return this;
    }

    public SFLStorageManager putInt(String key, int value)
    {
        editor().putInt(key, value);
        return this;
    }

    public SFLStorageManager putLong(String key, long value)
    {
        editor().putLong(key, value);
        return this;
    }

    public SFLStorageManager putFloat(String key, float value)
    {
        editor().putFloat(key, value);
        return this;
    }

    public SFLStorageManager putBoolean(String key, boolean value)
    {
        editor().putBoolean(key, value);
        return this;
    }

    /**
     * Stored as one comma-separated string, e.g. "7,2,12,1".
     */
    public SFLStorageManager putIntList(String key, List<Integer> list)
    {
        // [7, 2, 12, 1] gives "7,2,12,1", while an empty list gives "", which getIntList reads
        // back as an empty list.
        StringBuilder sb = new StringBuilder();
        for (Integer value : list)
        {
            if (sb.length() > 0)
            {
                sb.append(',');
            }
            sb.append(value);
        }
        return putString(key, sb.toString());
    }

    public SFLStorageManager remove(String key)
    {
        editor().remove(key);
        return this;
    }

    /**
     * Writes all buffered puts and removes (asynchronously, as SharedPreferences.Editor.apply).
     */
    public void commit()
    {
        // A commit with no put or remove since the last one does nothing.
        if (editor != null)
        {
            editor.apply();
            // Dropping the editor means later puts are not tied to edits that were already
            // applied.
            editor = null;
        }
    }

    public String getString(String key, String defValue)
    {
        return prefs().getString(key, defValue);
    }

    public int getInt(String key, int defValue)
    {
        return prefs().getInt(key, defValue);
    }

    public long getLong(String key, long defValue)
    {
        return prefs().getLong(key, defValue);
    }

    public float getFloat(String key, float defValue)
    {
        return prefs().getFloat(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue)
    {
        return prefs().getBoolean(key, defValue);
    }

    /**
     * Never null: an absent key gives an empty list.
     */
    public List<Integer> getIntList(String key)
    {
        List<Integer> list = new ArrayList<Integer>();
        String value = getString(key, "");
        // Needed because "".split(",") gives one empty item, and parseInt("") would throw.
        if (value.length() > 0)
        {
            for (String item : value.split(","))
            {
                // A value under this key that is not comma-separated integers throws
                // NumberFormatException.
                list.add(Integer.parseInt(item));
            }
        }
        return list;
    }

    public boolean contains(String key)
    {
        return prefs().contains(key);
    }
}
