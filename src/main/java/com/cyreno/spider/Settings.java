/*
 * Holds only constants, with no methods or state: the two int values AAS_FEW and AAS_MANY and a
 * set of public String names. Each string spells its constant's name in mixed case, except
 * USER_SETTINGS_LAST_DATE_KEY and SHOW_GAMING_FLAG, whose strings drop the last word.
 */
package com.cyreno.spider;

public class Settings
{
    /**
     * These two are package-private, so only code in com.cyreno.spider can read them; they hold 0
     * and 1.
     */
    static final int       AAS_FEW                 = 0;
    static final int       AAS_MANY                = 1;
    
    public static final String ANIMATIONS_AND_SOUNDS	= "AnimationsAndSounds";
    public static final String USER_SETTINGS_LAST_DATE_KEY	= "UserSettingsLastDate";
    public static final String SOUNDS			        = "Sounds";
    public static final String TIMEMOVES				= "TimeMoves";
    public static final String AUTOHINTS				= "AutoHints";
    public static final String UNRESDEAL				= "UnresDeal";
    public static final String UNRESUNDO				= "UnresUndo";
    public static final String RIGHTHAND				= "RightHand";
    public static final String TAPMOVE					= "TapMove";
    public static final String NUMSUITS					= "NumSuits";
    public static final String SCORE					= "Score";
    public static final String FULLSCREEN				= "Fullscreen";
    public static final String ORIENTATION              = "Orientation";
    public static final String CARDBACKS				= "CardBacks";
    public static final String RUNNING                  = "Running";
    public static final String SHOW_GAMING_FLAG         = "ShowGaming";
    public static final String CONGRATS                 = "Congrats";
    public static final String BACKGROUND				= "Background";
    public static final String LAST_RUN_VERSION_CODE    = "LastRunVersionCode";
    public static final String LAST_RUN_VERSION_NAME    = "LastRunVersionName";

    
}
