package com.cyreno.sfl.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * One cross-promotion entry: another app shown in the cross-promo tray or on the congratulations
 * screen. An entry is either the app's own (a store package, a name string and an image, opening
 * the store page and firing its attribution link when launched) or a Tapdaq tray ad (a name, an
 * image and the ad's own impression and click actions).
 */
public class CrossPromoButtonData {

    public enum ButtonType { TRAY, TRAY_FEATURED, CONGRATS }

    private final String appNameKey;
    private int appDisplayNameID;
    private String packageName;
    private ButtonType buttonType;
    private MWImage buttonGraphic;
    private String attributionUrlDefault;
    private String attributionUrlAmazon;
    private int minSDKLevelSupported = 0;
    private boolean availableOnAmazon = true;

    // Tapdaq tray ads only
    private String tapdaqAppName;
    private Bitmap tapdaqImage;
    private Runnable impressionAction;
    private Runnable clickAction;
    private int trayPosition;

    /**
     * @param appNameKey       text ID, matched against the ad params' space-separated lists
     * @param appDisplayNameID string resource of the name shown under the button
     */
    public CrossPromoButtonData(String appNameKey, int appDisplayNameID, String packageName, ButtonType buttonType, MWImage buttonGraphic) {
        this.appNameKey = appNameKey;
        this.appDisplayNameID = appDisplayNameID;
        this.packageName = packageName;
        this.buttonType = buttonType;
        this.buttonGraphic = buttonGraphic;
    }

    /**
     * A Tapdaq tray ad for tray slot trayPosition (1..5).
     */
    public CrossPromoButtonData(String trayPositionID, String appName, Bitmap appImage, Runnable impressionAction, Runnable clickAction, int trayPosition) {
        this.appNameKey = trayPositionID;
        this.tapdaqAppName = appName;
        this.tapdaqImage = appImage;
        this.impressionAction = impressionAction;
        this.clickAction = clickAction;
        this.trayPosition = trayPosition;
        this.buttonType = ButtonType.TRAY;
    }

    /** Link with one %s for the advertising id. */
    public CrossPromoButtonData setAttributionUrlDefault(String url) {
        attributionUrlDefault = url;
        return this;
    }

    /** Link used instead of the default one in Amazon builds. */
    public CrossPromoButtonData setAttributionUrlAmazon(String url) {
        attributionUrlAmazon = url;
        return this;
    }

    public CrossPromoButtonData setMinSDKLevelSupported(int level) {
        minSDKLevelSupported = level;
        return this;
    }

    public CrossPromoButtonData setAvailableOnAmazon(boolean available) {
        availableOnAmazon = available;
        return this;
    }

    public String getAppNameKey() {
        return appNameKey;
    }

    public int getAppDisplayNameID() {
        return appDisplayNameID;
    }

    public MWImage getButtonGraphic() {
        return buttonGraphic;
    }

    /**
     * The player tapped the button: a Tapdaq ad runs its click action; the app's own entry opens
     * the store page and fires the attribution link (the Amazon one in Amazon builds, when set).
     */
    public void launch() {
        if (isTapdaq()) {
            clickAction.run();
            return;
        }
        boolean amazon = SFLApp.isStoreAmazon();
        Shared.launchAppStorePage(SFLApp.getContext(), packageName, amazon);
        String link = (amazon && attributionUrlAmazon != null) ? attributionUrlAmazon : attributionUrlDefault;
        Shared.triggerKochavaLink(SFLApp.getAdvertisingId(), link);
    }

    ButtonType getButtonType() {
        return buttonType;
    }

    boolean isTapdaq() {
        return clickAction != null;
    }

    int getTrayPosition() {
        return trayPosition;
    }

    /**
     * Whether this entry may be offered on this device: a high enough Android version, offered in
     * this store and not installed already. Tapdaq ads are always offered.
     */
    boolean isAvailable(Context context) {
        if (isTapdaq()) {
            return true;
        }
        if (Build.VERSION.SDK_INT < minSDKLevelSupported) {
            return false;
        }
        if (!availableOnAmazon && SFLApp.isStoreAmazon()) {
            return false;
        }
        return context == null || !Shared.isAppInstalled(context, packageName);
    }

    /** The tray shows this entry: a Tapdaq ad reports its impression. */
    void shown() {
        if (impressionAction != null) {
            impressionAction.run();
        }
    }

    Drawable getDrawable(Context context) {
        if (isTapdaq()) {
            return new BitmapDrawable(context.getResources(), tapdaqImage);
        }
        return buttonGraphic.getDrawable();
    }

    String getDisplayName(Context context) {
        return isTapdaq() ? tapdaqAppName : context.getString(appDisplayNameID);
    }
}
