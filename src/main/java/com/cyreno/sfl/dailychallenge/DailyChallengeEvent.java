package com.cyreno.sfl.dailychallenge;

import com.cyreno.advertising.AdParams2;
import com.cyreno.sfl.common.MessageBox;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive.DailyDate;

/**
 * A daily challenge event: a span of days that the game's server announces through the ad
 * parameters "DailyChallengeEventStart" and "DailyChallengeEventEnd" (yyyy-MM-dd, both days
 * included) and "DailyChallengeEventTheme" ("royal", "winter", else the catch-up picture). Without
 * those parameters there is no event. At launch a message announces the event a few days before it
 * starts, while it runs, and in its last days, each of these once.
 */
public class DailyChallengeEvent
{
    private static final int UPCOMING_DAYS = 3;
    private static final int ENDING_DAYS = 2;
    private static final String SHOWN_KEY = "DailyChallengeEventMessageShown";

    private DailyDate startDate;
    private DailyDate endDate;
    private String theme;
    private DailyDate currentDate = DailyDate.today();
    private boolean currentDateFromServer;

    public DailyChallengeEvent()
    {
        AdParams2 adParams = SFLApp.getListener().getAdParams();
        if (adParams != null)
        {
            startDate = DailyDate.parseFromString(adParams.getString("DailyChallengeEventStart", null));
            endDate = DailyDate.parseFromString(adParams.getString("DailyChallengeEventEnd", null));
            theme = adParams.getString("DailyChallengeEventTheme", "");
        }
    }

    /**
     * Sets the day the event is measured against. A date from the server wins over the device's.
     */
    public void updateCurrentDate(DailyDate date, boolean fromServer)
    {
        if (date != null && (fromServer || !currentDateFromServer))
        {
            currentDate = date;
            currentDateFromServer = fromServer;
        }
    }

    /**
     * The message for the current date, or null outside the event and the days announcing it.
     */
    private SFLApp.Resource getMessage()
    {
        if (startDate == null || endDate == null || endDate.getDaysSince(currentDate) < 0
                || startDate.getDaysSince(currentDate) > UPCOMING_DAYS)
        {
            return null;
        }
        if (startDate.getDaysSince(currentDate) > 0)
        {
            return SFLApp.Resource.STRING_DAILY_CHALLENGE_EVENT_UPCOMING;
        }
        return endDate.getDaysSince(currentDate) < ENDING_DAYS ? SFLApp.Resource.STRING_DAILY_CHALLENGE_EVENT_ENDING
                : SFLApp.Resource.STRING_DAILY_CHALLENGE_EVENT_ACTIVE;
    }

    private String getShownValue(SFLApp.Resource message)
    {
        return startDate.toParsableString() + " " + message.name();
    }

    public boolean shouldShowLaunchMessage()
    {
        SFLApp.Resource message = getMessage();
        return message != null
                && !getShownValue(message).equals(SFLApp.getListener().getSharedPreferences().getString(SHOWN_KEY, null));
    }

    public void showEventMessage()
    {
        SFLApp.Resource message = getMessage();
        if (message == null)
        {
            return;
        }
        SFLApp.getListener().getSharedPreferences().edit().putString(SHOWN_KEY, getShownValue(message)).apply();

        MessageBox mb = new MessageBox();
        mb.setTitleText(SFLApp.Resource.STRING_MENU_DAILY_CHALLENGE.getID());
        mb.setMainImage(("royal".equals(theme) ? SFLApp.Resource.DRAWABLE_MESSAGE_BOX_DCC_ROYAL
                : "winter".equals(theme) ? SFLApp.Resource.DRAWABLE_MESSAGE_BOX_DCC_WINTER
                : SFLApp.Resource.DRAWABLE_MESSAGE_BOX_DCC_CATCH_UP).getID());
        mb.setMainText(message.getID());
        if (message == SFLApp.Resource.STRING_DAILY_CHALLENGE_EVENT_UPCOMING)
        {
            mb.setButton1(SFLApp.Resource.STRING_OK.getID(), null);
        }
        else
        {
            mb.setButton1(SFLApp.Resource.STRING_NOT_NOW.getID(), null);
            mb.setButton2(SFLApp.Resource.STRING_PLAY_NOW.getID(), new Runnable()
            {
                public void run()
                {
                    SFLApp.getListener().daily();
                }
            });
            mb.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, -1);
        }
        mb.show();
    }
}
