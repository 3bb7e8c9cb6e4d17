package com.cyreno.sfl.common;

/**
 * Rows of the progression stats screen (SFLProgressionManager.getStatRows/getTitleRows). The
 * screen itself has no caller in this app, so only its row types are here.
 */
public class SFLStatsScreen
{
    /**
     * A labelled value, e.g. "Level" and "12".
     */
    public static class StatRow
    {
        public final String label;
        public final String value;

        public StatRow(String label, String value)
        {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * A title the user has unlocked, by index into the progression titles; isNew marks a title
     * unlocked since the titles were last viewed.
     */
    public static class TitleRow
    {
        public final int titleIndex;
        public final boolean isNew;

        public TitleRow(int titleIndex, boolean isNew)
        {
            this.titleIndex = titleIndex;
            this.isNew = isNew;
        }
    }
}
