package com.cyreno.spider;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import com.cyreno.sfl.common.CrossPromo;
import com.cyreno.sfl.common.CrossPromoButtonData;
import com.cyreno.sfl.common.CrossPromoTray;
import com.cyreno.sfl.common.MessageBox;
import com.cyreno.sfl.common.Shared;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.TMNativeAd;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MWView extends View implements AnimationListener {
	private CrossPromoTray crossPromoTray;
	private int tapdaqAdCount;

	public int dpi;
	public boolean showDimming;
	private class TapdaqInitListener extends TMInitListener {
		@Override
		public void didInitialise() {
			super.didInitialise();
			// Slots are numbered 1 to 5, matching the "tray-position-N" placements registered in
			// initTapdaqCrossPromo.
			for (int i = 1; i <= 5; i++) {
				String trayPositionID = "tray-position-" + i;
				if (dpi <= DisplayMetrics.DENSITY_HIGH) {
					Tapdaq.getInstance().loadNativeAdvert(Spider.appInstance, CreativeType.SQUARE_MEDIUM, trayPositionID, new TapdaqCrossPromoAdListener(i));
				} else {
					Tapdaq.getInstance().loadNativeAdvert(Spider.appInstance, CreativeType.SQUARE_SMALL, trayPositionID, new TapdaqCrossPromoAdListener(i));
				}
			}
			Spider.logEvent("tapdaq_init_status_event_success", true);
		}
	}

	public void showBackgroundCardBackReminderMessage() {
		MessageBox mb = new MessageBox();
		mb.setTitleText(R.string.message_box_title_change_background);
		mb.setMainText(R.string.message_box_message_change_background);
		mb.setMainImage(R.drawable.message_box_change_background);
		mb.setButton1(R.string.ok, null);
		mb.show();
		// Cleared after showing so the reminder does not fire again.
		cancelScheduledReminderMessage("BgCbReminder");
	}

	public boolean isReminderScheduled(String prefName) {
		boolean reminderScheduled = false;
		try {
			reminderScheduled = Spider.settings.getBoolean(prefName, false);
		} catch (Throwable t) {  }

		return reminderScheduled;
	}

	/**
	 * Reads the key prefName + "Time"; -1 when the key is missing or the read throws.
	 */
	public Long getScheduledReminderTime(String prefName) {
		Long scheduledTime = -1L;
		try {
			scheduledTime = Spider.settings.getLong(prefName + "Time", -1);
		} catch (Throwable t) {  }

		return scheduledTime;
	}

	/**
	 * Cancelled reminders store -1, so the time must be both positive and already past.
	 */
	public boolean isReminderScheduledAndReady(String prefName) {
		Long scheduledTime = getScheduledReminderTime(prefName);
		return isReminderScheduled(prefName) && scheduledTime > 0 && scheduledTime < System.currentTimeMillis();
	}

	/**
	 * commit writes at once; any failure is ignored and leaves the reminder unscheduled.
	 */
	public void scheduleFutureReminder(String prefName, int daysInFuture, boolean startAtMidnight) {
		try {
			SharedPreferences.Editor e = Spider.settings.edit();
			e.putBoolean(prefName, true);
			e.putLong(prefName + "Time", getFutureDayTime(daysInFuture, startAtMidnight));
			e.commit();
		} catch (Throwable t) {  }
	}

	public void cancelScheduledReminderMessage(String prefName) {
		try {
			SharedPreferences.Editor e = Spider.settings.edit();
			e.putBoolean(prefName, false);
			e.putLong(prefName + "Time", -1L);
			e.commit();
		} catch (Throwable t) {  }
	}

	/**
	 * Zero or negative days gives the current time. With startAtMidnight, 3 days gives midnight
	 * tomorrow plus 2 days; without it, now plus 3 days.
	 */
	public Long getFutureDayTime(int daysInFuture, boolean startAtMidnight) {
		Long reminderTime = System.currentTimeMillis();

		if (daysInFuture > 0) {
			if (startAtMidnight) {
				reminderTime = Shared.getMillisAtTimeTomorrow(0, 0) + (daysInFuture - 1)*Shared.MILLIS_IN_A_DAY;
			} else {
				reminderTime = reminderTime + daysInFuture*Shared.MILLIS_IN_A_DAY;
			}
		}

		return reminderTime;
	}

	private void showCardHighlightingMessage() {
		MessageBox mb = new MessageBox();
		mb.setTitleText(R.string.message_box_card_highlight_title);
		mb.setMainImage(R.drawable.message_box_card_highlight);
		mb.setMainText(R.string.message_box_card_highlight_text);
		mb.setButton1(R.string.message_box_card_highlight_no, new Runnable() {
			@Override
			public void run() {
				showCardHighlightingFollowUpMessage(false);
			}
		});
		mb.setButton2(R.string.message_box_card_highlight_yes, new Runnable() {
			@Override
			public void run() {
				SharedPreferences.Editor editor = Spider.settings.edit();
				editor.putBoolean("HighlightMovableCards", true);
				editor.apply();
				// The setting is written to both stores so the game flag and the preference
				// checkbox agree.
				editor = PreferenceManager.getDefaultSharedPreferences(Spider.appInstance.getBaseContext()).edit();
				editor.putBoolean("highlightMovesCheckBox", true);
				editor.apply();
				showDimming = true;
				dimCards();
				showCardHighlightingFollowUpMessage(true);
			}
		});
		// Dismissing the box acts like pressing the first ("no") button.
		mb.setCancelAction(mb.getButton1Action());
		mb.setButton1Colors(MessageBox.RED_BUTTON_COLOR, Color.WHITE);
		mb.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, Color.WHITE);
		mb.show();

		// Stored false whichever button is chosen.
		Spider.settings.edit().putBoolean("CardHighlightingMessage", false).apply();
	}

	private void showCardHighlightingFollowUpMessage(boolean activated) {
		MessageBox mb = new MessageBox();
		mb.setMainImage(R.drawable.message_box_card_highlight);

		if (activated) {
			mb.setTitleText(R.string.message_box_card_highlight_activated_true_title);
			mb.setMainText(R.string.message_box_card_highlight_activated_true);
		} else {
			mb.setTitleText(R.string.message_box_card_highlight_activated_false_title);
			mb.setMainText(R.string.message_box_card_highlight_activated_false);
		}

		mb.setButton1(R.string.ok, null);
		mb.show();
	}

	public void refreshTray() {
		if (crossPromoTray != null) {
			try {
				crossPromoTray.layoutViews();
			} catch (Throwable t) {  }
		}
	}

	public CrossPromoTray getCrossPromoTray() {
		return crossPromoTray;
	}

	public static void hideCrossPromoTray() {
		if ((Spider.mwview != null) && (Spider.mwview.getCrossPromoTray() != null))
			Spider.mwview.getCrossPromoTray().hide();
	}

	private void tapdaqAdAdded() {
		tapdaqAdCount++;
		if (tapdaqCrossPromoIconsReady()) {
			CrossPromo.instance().sortTapdaqTrayButtons();
			CrossPromo.instance().setCrossPromoLiveValuesStatus(true);
			if (crossPromoTray != null) {
				// The tray redraws with the sorted Tapdaq buttons the next time it opens.
				crossPromoTray.refreshTrayContentsOnNextShow();
				showCrossPromoBadge();
			}
			Map<String, String> params = new HashMap<>();
			params.put("iconCount", Integer.toString(CrossPromo.instance().getTrayButtons().size()));
			Spider.logEvent("tapdaq_tray_icon_count", params, true);
		}
	}

	private void addTapdaqCrossPromoAd(int trayPosition) {
		String trayPositionID = "tray-position-" + String.valueOf(trayPosition);
		TMNativeAd cpAdTD = null;
		if (dpi <= DisplayMetrics.DENSITY_HIGH) {
			cpAdTD = Tapdaq.getInstance().getNativeAdvert(Spider.appInstance, CreativeType.SQUARE_MEDIUM, trayPositionID, new TMAdListener());
		} else {
			cpAdTD = Tapdaq.getInstance().getNativeAdvert(Spider.appInstance, CreativeType.SQUARE_SMALL, trayPositionID, new TMAdListener());
		}
		if (cpAdTD != null) {
			String appName = cpAdTD.getAppName();
			Bitmap appImage = cpAdTD.getImage(Spider.appInstance);
			final TMNativeAd ad = cpAdTD;
			// Impression and click are reported only when the tray runs these actions, not when
			// the ad is fetched.
			Runnable appImpressionAction = new Runnable() {
				@Override
				public void run() {
					ad.triggerDisplay(Spider.appInstance);
					Log.d("TAPDAQ", "Tapdaq Impression: Slot " + trayPosition);
				}
			};
			Runnable appClickAction = new Runnable() {
				@Override
				public void run() {
					ad.triggerClick(Spider.appInstance);
					Log.d("TAPDAQ", "Tapdaq Click: Slot " + trayPosition);
				}
			};
			// A slot becomes a tray button only with both an image and a non-empty app name.
			if (appImage != null && appName != null && !appName.equals("")) {
				CrossPromoButtonData buttonData = new CrossPromoButtonData(trayPositionID, appName, appImage, appImpressionAction, appClickAction, trayPosition);
				CrossPromo.instance().addTapdaqCrossPromoButton(buttonData);
			}
		} else {
			Log.d("TAPDAQ", "Ad Not Loaded " + trayPosition);
		}
		// Counted even when no ad or no usable name or image came back, so one empty slot does not
		// keep the tray from becoming ready.
		tapdaqAdAdded();
	}

	private void initTapdaqCrossPromo() {
		// Kept false until all five slots have reported; tapdaqAdAdded sets it back to true.
		CrossPromo.instance().setCrossPromoLiveValuesStatus(false);
		List<TapdaqPlacement> enabledPlacements = new ArrayList<>();
		for (int i = 1; i <= 5; i++) {
			String trayPositionID = "tray-position-" + i;
			// The creative type chosen by dpi must be the same here, in TapdaqInitListener and in
			// addTapdaqCrossPromoAd, or a slot is fetched with a type it was not set up for.
			if (dpi <= DisplayMetrics.DENSITY_HIGH) {
				enabledPlacements.add(TapdaqPlacement.createPlacement(Arrays.asList(CreativeType.SQUARE_MEDIUM), trayPositionID));
			} else {
				enabledPlacements.add(TapdaqPlacement.createPlacement(Arrays.asList(CreativeType.SQUARE_SMALL), trayPositionID));
			}
		}
		TapdaqConfig config = new TapdaqConfig(Spider.appInstance);
		config.withPlacementTagSupport(enabledPlacements.toArray(new TapdaqPlacement[enabledPlacements.size()]));
		if (!Tapdaq.getInstance().IsInitialised()) {
			Tapdaq.getInstance().initialize(Spider.appInstance, "YOUR_TAPDAQ_APP_ID", "YOUR_TAPDAQ_CLIENT_KEY", config, new TapdaqInitListener());
			Spider.logEvent("tapdaq_init_status_event_begin", true);
		} else {
			for (int i = 1; i <= 5; i++) {
				addTapdaqCrossPromoAd(i);
			}
		}
	}

	private boolean tapdaqCrossPromoIconsReady() {
		// The counter counts fetch attempts, not ads shown, and is never reset here; the exact
		// match makes the ready steps run once, when the fifth slot result arrives.
		return shouldUseTapdaqCrossPromo() && tapdaqAdCount == 5;
	}

	private boolean shouldUseTapdaqCrossPromo() {
		// A missing value counts as "Off"; "ABTest" defers to ABTestCrossPromoTapdaq.
		String tapdaqSetting = Spider.getAdParams().getString("CrossPromoTapdaqSetting", "Off");
		return (tapdaqSetting.equals("On")
				|| (tapdaqSetting.equals("ABTest") && ABTestCrossPromoTapdaq.useTapdaqCrossPromo()));
	}

	public String getCurrentAdParamsCrossPromoValue() {
		if (Spider.getAdParams() != null) {
			return Spider.getAdParams().getString("CrossPromoTapdaqSetting", "Off");
		}
		return "Off";
	}
}
