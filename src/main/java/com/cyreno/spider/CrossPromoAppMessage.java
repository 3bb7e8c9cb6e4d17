/*
 * Decides whether to show a dialog promoting another app, and records in Spider.settings what was
 * shown. showCrossPromoMessageIfNeeded first passes two time gates. It then tries a featured app
 * named by the ad parameters, falls back to a fixed rotation, and hands the pick to
 * showCrossPromoMessage. That method shows the dialog, marks the app as seen or remembers the
 * featured key, and schedules the next allowed time thirty days out. The enum maps each app to its
 * settings key, texts, image, package name and link.
 */
package com.cyreno.spider;

import com.cyreno.sfl.common.MessageBox;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.Shared;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CrossPromoAppMessage {
    /**
     * Settings key holding the earliest time, in milliseconds, at which a message may show; 0
     * means there is no wait.
     */
    private final static String CROSS_PROMO_MESSAGE_FUTURE_DATE = "CrossPromoMessageFutureDate";
    private static final String AD_PARAMS_CROSS_PROMO_MESSAGE_DEFAULTS = "CrossPromoGamePromptUseDefaults";
    private static final String AD_PARAMS_CROSS_PROMO_MESSAGE_PRIORITY = "CrossPromoGamePromptFeatured";
    private static final String LAST_PRIORITIZED_APP_KEY = "LastPrioritizedAppKey";

    /**
     * Fallback order for the rotation. DEST_SOLITAIRE is not listed, so only the featured path can
     * pick it.
     */
    private static List<CrossPromoApp> crossPromoRotation = new ArrayList<CrossPromoApp>(Arrays.asList(
            CrossPromoApp.PYRAMID,
            CrossPromoApp.TRIPEAKS,
            CrossPromoApp.SOLITAIRE,
            CrossPromoApp.FREECELL));

    public static boolean showCrossPromoMessageIfNeeded() {
        boolean  shown = false;

        // Don't show if this is a new install (must be at least 3 days old)
        if (System.currentTimeMillis() - Spider.settings.getLong("NewInstallTimestamp", 0) >= Shared.MILLIS_IN_A_DAY * 3) {
            // Only show once the scheduled date for the next message has passed
            Long scheduledTime = Spider.settings.getLong(CROSS_PROMO_MESSAGE_FUTURE_DATE, 0);
            // A missing install timestamp reads as 0, so the age gate passes at once. A missing
            // schedule also reads as 0 and passes here.
            if (scheduledTime <= System.currentTimeMillis()) {
                boolean showingPrioritizedApp = false;
                CrossPromoApp nextAppToShow = getPrioritizedApp();

                // The featured app wins when it is set and not installed, or whenever the ad
                // parameter turns defaults off. In that second case a null or installed app means
                // nothing shows and nothing is saved, so the check repeats on the next call.
                if ((nextAppToShow != null && !nextAppToShow.isAppInstalled()) || !Spider.getAdParams().getBool(AD_PARAMS_CROSS_PROMO_MESSAGE_DEFAULTS, true)) {
                    showingPrioritizedApp = true;
                } else {
                    nextAppToShow = getNextApp();
                }

                // Checked again because getNextApp returns null once every rotation app is
                // installed or seen.
                if (nextAppToShow != null && !nextAppToShow.isAppInstalled()) {
                    showCrossPromoMessage(nextAppToShow, showingPrioritizedApp);
                    shown = true;
                }
            }
        }

        return shown;
    }

    /**
     * Returns a CrossPromoApp for the set ID returned from the AdParams.  Returns null if no ID or the previous
     * ID matches the current one (so we don't show a prioritized app over and over).
     */
    private static CrossPromoApp getPrioritizedApp() {
        String lastPrioritizedKey = Spider.settings.getString(LAST_PRIORITIZED_APP_KEY, null);
        String prioritizedAppID = getPrioritizedAppID();

        // Check if has seen this featured ad prompt yet, return null if it has
        if (lastPrioritizedKey != null && prioritizedAppID != null && lastPrioritizedKey.equals(getPrioritizedAppKey())) {
            return null;
        }

        // The match against getStringID is exact and case-sensitive, and a null ID matches no
        // constant.
        for (int i = 0; i < CrossPromoApp.values().length; i++) {
            if (CrossPromoApp.values()[i].getStringID().equals(prioritizedAppID)) {
                return CrossPromoApp.values()[i];
            }
        }

        return null;
    }

    private static String getPrioritizedAppKey() {
        return Spider.getAdParams().getString(AD_PARAMS_CROSS_PROMO_MESSAGE_PRIORITY, null);
    }

    /**
     * Returns the app ID for the AdParams key set.
     * The ID is contained in the key as the first param before the underscore.
     * @return  App ID for the CrossPromoApp to return.
     */
    private static String getPrioritizedAppID() {
        String appID = null;
        String prioritizedAppString = getPrioritizedAppKey();

        // With "Abc_x" the split gives "Abc" and "x", so the ID is "Abc". "Abc_" splits to one
        // element because trailing empty strings are dropped, so the result is null, as it is when
        // there is no underscore.
        if (prioritizedAppString != null && prioritizedAppString.contains("_")) {
            String[] stringSplit = prioritizedAppString.split("_");

            if (stringSplit.length > 1 && stringSplit[0] != null && stringSplit[1] != null) {
                appID = stringSplit[0];
            }
        }

        return appID;
    }

    private static CrossPromoApp getNextApp() {
        CrossPromoApp app;

        // Takes the first app in rotation order that is neither installed nor marked seen. Seen
        // flags are never cleared here, so this path offers each app once.
        for (int i = 0; i < crossPromoRotation.size(); i++) {
            app = crossPromoRotation.get(i);
            if (!app.isAppInstalled() && !Spider.settings.getBoolean(app.getSeenSaveKey(), false)) {
                // This is the app to give the message for
                return app;
            }
        }

        // If reach here, all apps have been shown or installed
        return null;
    }

    private static void showCrossPromoMessage(final CrossPromoApp crossPromoApp, boolean showingPrioritizedApp) {
        // Any throw, even from show(), skips the saves and scheduling below, so the same message
        // can be tried again on the next call.
        try {
            MessageBox crossPromoMessageBox = new MessageBox();
            crossPromoMessageBox.setMainImage(crossPromoApp.getMainImageID());
            crossPromoMessageBox.setTitleText(crossPromoApp.getTitleText());
            crossPromoMessageBox.setMainText(crossPromoApp.getMainText());
            // The decline button runs nothing. The accept button opens the store page for the
            // app's package and fires its tracking link with the advertising ID.
            crossPromoMessageBox.setButton1(R.string.message_box_cross_promo_no, null);
            crossPromoMessageBox.setButton2(R.string.message_box_cross_promo_yes, new Runnable() {
                @Override
                public void run() {
                    Shared.launchAppStorePage(SFLApp.getContext(), crossPromoApp.getPackageName(), SFLApp.isStoreAmazon());
                    Shared.triggerKochavaLink(SFLApp.getAdvertisingId(), crossPromoApp.getKochavaLink());
                }
            });
            crossPromoMessageBox.setButton1Colors(MessageBox.GRAY_BUTTON_COLOR, -1);
            crossPromoMessageBox.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, -1);

            crossPromoMessageBox.show();

            // State is saved right after show() returns, whichever button is pressed.
            if (showingPrioritizedApp) {
                String prioritizedAppKey = getPrioritizedAppKey();

                if (prioritizedAppKey != null) {
                    Spider.settings.edit().putString(LAST_PRIORITIZED_APP_KEY, prioritizedAppKey).apply();
                }
            } else {
                Spider.settings.edit().putBoolean(crossPromoApp.getSeenSaveKey(), true).apply();
            }

            // potentially give message for the next app in the list after 30 days
            scheduleNextCrossPromoMessage(30);
        } catch (Throwable t) {
            // ignore errors while showing the message
        }
    }

    private static void scheduleNextCrossPromoMessage(int days) {
        // Stores the result under the schedule key that showCrossPromoMessageIfNeeded reads.
        Long futureDate = Shared.getFutureDayTime(days, false);

        Spider.settings.edit().putLong(CROSS_PROMO_MESSAGE_FUTURE_DATE, futureDate).apply();
    }

    /**
     * Writing 0 lifts the wait, so the next check can show a message at once, still subject to the
     * install-age gate and the seen flags.
     */
    public static void resetCrossPromoMessageTimer() {
        Spider.settings.edit().putLong(CROSS_PROMO_MESSAGE_FUTURE_DATE, 0).apply();
    }

    private enum CrossPromoApp {
        /**
         * Each getter switches on the constant, and no declared constant reaches the fallback
         * after a switch.
         */
        PYRAMID, TRIPEAKS, SOLITAIRE, FREECELL, DEST_SOLITAIRE;

        /**
         * Compared with the part of the featured key before the underscore.
         */
        private String getStringID() {
            switch(this) {
                case PYRAMID:
                    return "Pyramid";
                case TRIPEAKS:
                    return "TriPeaks";
                case SOLITAIRE:
                    return "Solitaire";
                case FREECELL:
                    return "FreeCell";
                case DEST_SOLITAIRE:
                    return "DestinationSolitaire";
            }

            return "";
        }

        /**
         * Settings key of the boolean that is set once the rotation shows this app.
         */
        private String getSeenSaveKey() {
            switch(this) {
                case PYRAMID:
                    return "CrossPromoAppMessagePyramid";
                case TRIPEAKS:
                    return "CrossPromoAppMessageTriPeaks";
                case SOLITAIRE:
                    return "CrossPromoAppMessageSolitaire";
                case FREECELL:
                    return "CrossPromoAppMessageFreeCell";
                case DEST_SOLITAIRE:
                    return "CrossPromoAppMessageDestinationSolitaire";
            }

            return "";
        }

        private int getMainImageID() {
            switch(this) {
                case PYRAMID:
                    return R.drawable.message_box_pyramid;
                case TRIPEAKS:
                    return R.drawable.message_box_tripeaks;
                case SOLITAIRE:
                    return R.drawable.message_box_solitaire;
                case FREECELL:
                    return R.drawable.message_box_freecell;
                case DEST_SOLITAIRE:
                    return R.drawable.message_box_dest_solitaire;
            }

            return 0;
        }

        private String getTitleText() {
            switch(this) {
                case PYRAMID:
                    return Spider.appInstance.getString(R.string.message_box_pyramid_title);
                case TRIPEAKS:
                    return Spider.appInstance.getString(R.string.message_box_tripeaks_title);
                case SOLITAIRE:
                    return Spider.appInstance.getString(R.string.message_box_solitaire_title);
                case FREECELL:
                    return Spider.appInstance.getString(R.string.message_box_freecell_title);
                case DEST_SOLITAIRE:
                    return Spider.appInstance.getString(R.string.message_box_dest_solitaire_title);
            }

            return "";
        }

        private String getMainText() {
            // The text is the sub-description formatted with this app's name, then a blank line,
            // then the app's own body.
            String mainText = String.format(Spider.appInstance.getString(R.string.message_box_cross_promo_sub_description), Spider.appInstance.getString(R.string.app_name)) + "\n\n";

            switch(this) {
                case PYRAMID:
                    mainText += Spider.appInstance.getString(R.string.message_box_pyramid_body);
                    break;
                case TRIPEAKS:
                    mainText += Spider.appInstance.getString(R.string.message_box_tripeaks_body);
                    break;
                case SOLITAIRE:
                    mainText += Spider.appInstance.getString(R.string.message_box_solitaire_body);
                    break;
                case FREECELL:
                    mainText += Spider.appInstance.getString(R.string.message_box_freecell_body);
                    break;
                case DEST_SOLITAIRE:
                    mainText += Spider.appInstance.getString(R.string.message_box_dest_solitaire_body);
                    break;
            }

            return mainText;
        }

        /**
         * Uses the same package name that the accept button opens in the store.
         */
        private boolean isAppInstalled() {
            return Shared.isAppInstalled(SFLApp.getContext(), this.getPackageName());
        }

        private String getPackageName() {

            switch(this) {
                case PYRAMID:
                    return "com.cyreno.PyramidFree";
                case TRIPEAKS:
                    return "com.cyreno.TriPeaksFree";
                case SOLITAIRE:
                    return "com.cyreno.solitaire";
                case FREECELL:
                    return "com.cyreno.freecell";
                case DEST_SOLITAIRE:
                    return "com.cyreno.destinationsolitaire";
            }

            return "";
        }

        /**
         * Each template has one %s slot, and the accept button passes the template to the link
         * helper together with the advertising ID.
         */
        private String getKochavaLink() {
            switch(this) {
                case PYRAMID:
                    return "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_PYRAMID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
                case TRIPEAKS:
                    return "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_TRIPEAKS&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
                case SOLITAIRE:
                    return "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_SOLITAIRE&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
                case FREECELL:
                    return "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_FREECELL&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
                case DEST_SOLITAIRE:
                    return "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_DEST_SOLITAIRE&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
            }

            return "";
        }
    }
}
