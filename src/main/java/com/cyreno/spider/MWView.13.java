package com.cyreno.spider;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import com.cyreno.sfl.common.Shared;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;

public class MWView extends View
		implements AnimationListener
{
	public		static	 Toolbar			toolbar;							// toolbar
	private						Foundation[]		foundations;						// array of foundations
	private						Tableau[]				tableaus;								// array of tableaus
	public						ImageManager		imageManager;						// image manager
	public						MWNativeAdsManager	nativeAdsManager;		// native ads manager
	private						AlertDialog		askDealAlert = null;		// alert dialog for the ask deal popup
	public int dpi;

	public void showCrossPromoBadge() {
		// Wait for the Tapdaq icons only when Tapdaq cross promo is in use.
		if (!shouldUseTapdaqCrossPromo() || tapdaqCrossPromoIconsReady()) {
			long installTimeStamp = Spider.settings.getLong("NewInstallTimestamp", 0L);
			// Shown only once three days have passed since the saved install timestamp; a missing
			// timestamp defaults to 0, so the check passes.
			if (Spider.getAdParams() != null && (System.currentTimeMillis() - installTimeStamp) >= Shared.MILLIS_IN_A_DAY * 3L) {
				String badgeID     = Spider.getAdParams().getString("TrayBadgeStringID", null);
				String badgeIDSaved = Spider.settings.getString("TrayBadgeViewedID", null);

				// Shown only when the promoted badge ID differs from the last one marked as
				// viewed.
				if (badgeID != null && !badgeID.equals(badgeIDSaved)) {
					toolbar.showCrossPromoBadge();
				}
			}
		}
	}

	public void hideCrossPromoBadge() {
		if (Toolbar.crossPromoBadgeShown) {
			toolbar.hideCrossPromoBadge();

			if (Spider.getAdParams() != null) {
				String badgeID = Spider.getAdParams().getString("TrayBadgeStringID", "");
				String badgeIDSaved = Spider.settings.getString("TrayBadgeViewedID", "");

				// Saving the ID keeps the badge hidden until the ad params carry a new ID; ""
				// defaults keep equals() from hitting null.
				if (!badgeID.equals(badgeIDSaved)) {
					Spider.settings.edit().putString("TrayBadgeViewedID", badgeID).apply();
				}
			}
		}
	}

	public ImageManager getImageManager() {
		return imageManager;
	}

	public Foundation[] getFoundations() {
		return foundations;
	}

	public Tableau[] getTableaus() {
		return tableaus;
	}

	private void refreshPlayMenuNativeAd() {
		if (nativeAdsManager != null && nativeAdsManager.nativeAdReady) {
			askDealAlert.dismiss();
			askDealType();
		}
	}

	private void calculateNativeAdHeight() {
		if (askDealAlert != null && nativeAdsManager != null) {
			// 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN; the decor view reports zero size
			// before layout.
			askDealAlert.getWindow().setFlags(1024, 1024);
			int dialogWidth = askDealAlert.getWindow().getDecorView().getWidth();
			int dialogHeight = askDealAlert.getWindow().getDecorView().getHeight();

			nativeAdsManager.calculateNativeAdHeight(dialogWidth, dialogHeight);
		}
	}

	private class TapdaqInitListener extends TMInitListener {
		@Override
		public void didInitialise() {
			super.didInitialise();

			// Requests tray positions "tray-position-1" to "tray-position-5", each listener
			// keeping its own position.
			for (int i = 1; i <= 5; i++) {
				String trayPositionID = "tray-position-" + i;
				// Screens at 240 dpi or less get the medium square creative, denser ones the small
				// one.
				if (dpi <= 240) { // ldpi, mdpi and hdpi
					Tapdaq.getInstance().loadNativeAdvert(Spider.appInstance, CreativeType.SQUARE_MEDIUM, trayPositionID, new TapdaqCrossPromoAdListener(i));
				} else {
					Tapdaq.getInstance().loadNativeAdvert(Spider.appInstance, CreativeType.SQUARE_SMALL, trayPositionID, new TapdaqCrossPromoAdListener(i));
				}
			}

			Spider.logEvent("tapdaq_init_status_event_success", true);
		}
	}

	private class TapdaqCrossPromoAdListener extends TMAdListener {
		int trayPosition;
		
		public TapdaqCrossPromoAdListener(int position) {
			trayPosition = position;
		}
		
		@Override
		public void didLoad() {
			super.didLoad();
			addTapdaqCrossPromoAd(trayPosition);
		}
		
		@Override
		public void didFailToLoad(TMAdError error) {
			super.didFailToLoad(error);
			tapdaqAdAdded();
			Log.d("TAPDAQ", "TapdaqCrossPromoAdListener.didFailToLoad() " + trayPosition);
		}
	}
}
