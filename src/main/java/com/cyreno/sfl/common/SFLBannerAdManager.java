package com.cyreno.sfl.common;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * The banner at the bottom of the settings screen.
 *
 * Stand-in: the ad network banner (AdMob, asked for with the ad unit id) is an outside ad service
 * that is not part of this build; it delivers no ad. So the banner always shows one of the app's
 * own internal banners, which take turns from one settings screen to the next. Tapping it opens
 * the promoted app's store page and fires its attribution link, if it has one.
 */
public class SFLBannerAdManager {

    /**
     * One internal banner: its image, the promoted app's package, and its attribution link (one
     * %s for the advertising id) or null.
     */
    public static class InternalBannerAdInfo {
        private final MWImage image;
        private final String packageName;
        private final String kochavaLink;

        public InternalBannerAdInfo(MWImage image, String packageName, String kochavaLink) {
            this.image = image;
            this.packageName = packageName;
            this.kochavaLink = kochavaLink;
        }
    }

    private static SFLBannerAdManager instance;

    private int nextInternalBanner = 0;

    public static synchronized SFLBannerAdManager instance() {
        if (instance == null) {
            instance = new SFLBannerAdManager();
        }
        return instance;
    }

    /**
     * Puts a banner into the layout, as wide as the layout. With no network ad (see above) it is
     * the next internal banner whose app is not installed yet; if all are installed, nothing is
     * added.
     */
    public void addBannerAd(final Activity activity, LinearLayout layout, String adUnitId, List<InternalBannerAdInfo> internalBanners) {
        if (activity == null || layout == null || internalBanners == null) {
            return;
        }
        for (int i = 0; i < internalBanners.size(); i++) {
            final InternalBannerAdInfo banner = internalBanners.get((nextInternalBanner + i) % internalBanners.size());
            if (Shared.isAppInstalled(activity, banner.packageName)) {
                continue;
            }
            nextInternalBanner = (nextInternalBanner + i + 1) % internalBanners.size();
            try {
                ImageView view = new ImageView(activity);
                view.setImageDrawable(banner.image.getDrawable());
                view.setAdjustViewBounds(true);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Shared.launchAppStorePage(activity, banner.packageName, SFLApp.isStoreAmazon());
                        Shared.triggerKochavaLink(SFLApp.getAdvertisingId(), banner.kochavaLink);
                    }
                });
                layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } catch (Throwable t) {
                Log.e("SFLBannerAdManager", "internal banner", t);
            }
            return;
        }
    }
}
