package com.cyreno.spider;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import com.cyreno.sfl.animation.MWViewPropertyAnimator;
import com.cyreno.sfl.animation.MWViewPropertyAnimatorManager;
import com.cyreno.sfl.animation.RandomUtil;
import com.cyreno.sfl.common.CalendarRanges;
import com.cyreno.sfl.common.MessageBox;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.cyreno.sfl.dailychallenge.DailyChallengeEvent;

import java.util.ArrayList;

/**
 * Game view that animates particle bursts from cards, schedules game-over checks, and runs the
 * launch-time message boxes (privacy, update, card font, seasonal theme) plus background and
 * card-back changes.
 */
public class MWView extends View implements AnimationListener {

	/**
	 * Pooled particle views, reused by every burst. generateParticleBurst reads indices up to 4 *
	 * 5 - 1 = 19, so each suit's list needs at least 20 views.
	 */
	private ArrayList<ImageView> heartParticles;
	private ArrayList<ImageView> diamondParticles;
	private ArrayList<ImageView> spadeParticles;
	private ArrayList<ImageView> clubParticles;
	public Card[] cards;

	private int backgroundIndex, cardBackIndex;

	public ImageManager imageManager;

	public DailyChallengeEvent currentDailyChallengeEvent;

	// VIEWS OWNED BY this
	public static Toolbar toolbar;

	// OUTER GROUP views
	private ViewGroup main;

	// important globals
	protected Deck deck;

	/**
	 * While set, bursts use at most 2 particles per side (8 in all) instead of 5 (20).
	 */
	private boolean completing;
	private Handler handler;
	/**
	 * Bursts are skipped until this is set, so the particle lists are never read before it.
	 */
	private boolean particlesAndGlowsLoaded = false;
	private Runnable CheckGameOverTask;


	/**
	 * Sends particles outward from all four edges of the card along quadratic curves. Each one
	 * fades and is hidden when its animation completes.
	 */
	private void generateParticleBurst(Card c) {
		if (particlesAndGlowsLoaded) {

			// Card position is read once, so the burst starts from where the card is now, even if
			// the card moves later.
			int x = c.getCardX(); // original position of card
			int y = c.getCardY();
			int randomDist = RandomUtil.randIntInRange(20, 40);
			int numParticles = 20;
			int numParticlesPerSide = numParticles / 4;
			if (completing)
				numParticlesPerSide = Math.min(numParticlesPerSide, 2);
			// Side ii uses slots ii * perSide to ii * perSide + perSide - 1. With 5 per side, side
			// 2 uses 10 to 14, so the four sides never share a view.
			for (int ii = 0; ii < 4; ii++) {
				MWViewPropertyAnimatorManager am = MWViewPropertyAnimatorManager.getSharedInstance();
				for (int jj = 0; jj < numParticlesPerSide; jj++) {
					ImageView part;
					switch (c.getSuit()) {
					case 4:
						part = heartParticles.get((ii * numParticlesPerSide) + jj);
						break;
					case 2:
						part = diamondParticles.get((ii * numParticlesPerSide) + jj);
						break;
					case 3:
						part = clubParticles.get((ii * numParticlesPerSide) + jj);
						break;
					default:
						part = spadeParticles.get((ii * numParticlesPerSide) + jj);
						break;
					}
					// The pooled view may still belong to an earlier burst, so its old animation
					// is ended before it is set up again.
					am.endAllAnimationsOnView(part);
					int dominantCardDimensionSize = Math.max(c.getW(), c.getH());
					float scale = RandomUtil.randFloatInRange(0.9F, 1.9F);
					// Example: a 100 x 140 card gives 140 * 0.15 = 21, and the scale takes that to
					// between 18 and 39 px.
					int particleSize = (int) (dominantCardDimensionSize * 0.15F * scale);
					part.setVisibility(VISIBLE);
					part.setLayoutParams(new AbsoluteLayout.LayoutParams(particleSize, particleSize, 0, 0));
					if (!MWViewPropertyAnimatorManager.useFallback)
						part.setAlpha(1);

					part.bringToFront();

					final ImageView view = part;

					// Control points may fall up to one particle size outside the card on either
					// side, which bends the arc past the edge.
					int randomX = RandomUtil.randIntInRange(0, c.getW() + (particleSize * 2)) + x - particleSize;
					int randomY = RandomUtil.randIntInRange(0, c.getH() + (particleSize * 2)) + y - particleSize;

					int duration = RandomUtil.randIntInRange(900, 1400); // 900 -
																			// 1400
					int randomArcDistance = RandomUtil.randIntInRange(5, 20);
					Point startPoint;
					Point controlPoint;
					Point endPoint;
					// ii runs 0 to 3: top, bottom, left, right. Start points are inset by
					// particleSize so the particle begins inside the card. End points lie
					// randomDist (20 to 40) beyond the edge.
					switch (ii % 4) {
					case 1: // BOTTOM
						// left, right
						startPoint = new Point(RandomUtil.randIntInRange(x, x + c.getW() - particleSize),
								y + c.getH() - particleSize);
						controlPoint = new Point(randomX, y + c.getH() + randomArcDistance);
						endPoint = new Point(RandomUtil.randIntInRange(x, x + c.getW() - particleSize),
								y + c.getH() + randomDist);
						break;
					case 2: // LEFT
						// up down
						startPoint = new Point(x, RandomUtil.randIntInRange(y, y + c.getH() - particleSize));
						controlPoint = new Point(x - randomArcDistance, randomY);
						// Positions are top-left corners, so the left and top sides also subtract
						// particleSize to clear the whole particle from the edge.
						endPoint = new Point(x - randomDist - particleSize,
								RandomUtil.randIntInRange(y, y + c.getH() - particleSize));
						break;
					case 3: { // RIGHT
						// up down
						int startY = RandomUtil.randIntInRange(y, y + c.getH() - particleSize);
						int endY = RandomUtil.randIntInRange(y, y + c.getH() - particleSize);
						startPoint = new Point(x + c.getW() - particleSize, startY);
						controlPoint = new Point(x + c.getW() + randomArcDistance, endY);
						endPoint = new Point(x + c.getW() + randomDist, endY);
						break;
					}
					default: // TOP
						// left, right
						startPoint = new Point(RandomUtil.randIntInRange(x, x + c.getW() - particleSize), y);
						controlPoint = new Point(randomX, y - randomArcDistance);
						endPoint = new Point(RandomUtil.randIntInRange(x, x + c.getW() - particleSize),
								y - randomDist - particleSize);
						break;
					}
					MWViewPropertyAnimator partMotion = am.makeAnimation(part, null, "");
					partMotion.setDuration(duration).alongQuadCurve(startPoint, controlPoint, endPoint)
							.alpha(0.0f, 1.0f);
					// Hiding the view on completion leaves the pooled view invisible until the
					// next burst reuses it.
					partMotion.onCompletion(new Runnable() {
						public void run() {
							view.setVisibility(INVISIBLE);
						}
					});
					partMotion.start();
				}
			}
		}
	}

	/**
	 * new Handler() binds to the calling thread's Looper. Each call queues another run of the same
	 * task.
	 */
	public void scheduleCheckGameOver(long delay) {
		if (handler == null) {
			handler = new Handler();
		}
		handler.postDelayed(CheckGameOverTask, delay);
	}

	/**
	 * removeCallbacks drops every pending post of the task, not just the latest one.
	 */
	public void removedScheduledCheckGameOvers() {
		if (handler == null) {
			handler = new Handler();
		}
		handler.removeCallbacks(CheckGameOverTask);
	}

	public void showToolbar(boolean animate, boolean flashPlayButton) {
		// The toolbar is not shown while a solution is playing back.
		if (toolbar == null || playingSolution())
			return;

		toolbar.show(animate);
		if (flashPlayButton)
			toolbar.startFlashingPlayButton();
	}

	public void hideToolbar(boolean animate) {
		if (toolbar == null)
			return;

		toolbar.hide(animate);
	}

	// ////// SHOW PRIVACY POLICY UPDATE ///////////
	private boolean shouldShowPrivacyPolicyUpdate() {
		// Only shown to existing installs. The flag is cleared only by the OK button, so the
		// message returns on later launches until OK is pressed.
		return Spider.isNewInstall == false && Spider.settings.getBoolean("ShowPrivacyPolicyMessage", true);
	}

	private void showPrivacyPolicyUpdate() {
		MessageBox mb = new MessageBox();
		mb.setTitleText(R.string.message_box_privacy_policy_title);
		mb.setMainImage(R.drawable.message_box_thumbs_up);
		mb.setMainText(R.string.message_box_privacy_policy_body);
		mb.setButton1(R.string.ok, new Runnable() {
			public void run() {
				Spider.settings.edit().putBoolean("ShowPrivacyPolicyMessage", false).apply();
				// Demographic ads are enabled only outside the EU.
				if (!Shared.isCountryInEU(MWView.this.getContext())) {
					Spider.allowDemographicAds = true;
					Spider.appInstance.adControl.allowDemographicAds();
				}
				Spider.logEvent("privacy_ok", true);
			}
		});
		mb.setButton1Colors(MessageBox.BLUE_BUTTON_COLOR, Color.WHITE);
		mb.show();
		Spider.logEvent("privacy_imp", true);
	}

	private boolean shouldShowDailyChallengeEventMessage() {
		// currentDailyChallengeEvent must be set before this is called.
		return currentDailyChallengeEvent.shouldShowLaunchMessage();
	}

	private void showDailyChallengeEventMessage() {
		currentDailyChallengeEvent.showEventMessage();
	}

	public void updateDailyChallengeEventServerDate(DailyChallengeArchive.DailyDate serverDate) {
		currentDailyChallengeEvent.updateCurrentDate(serverDate, true);
	}

	// ////// SHOW UPDATE VERSION MESSAGE ///////////
	private boolean shouldShowUpdateVersionPrompt() {

		// The prompt needs a remote code above 467. A code newer than the stored one resets the
		// count and date, and the prompt shows at once.
		if (Spider.getAdParams() != null) {
			// get the current prompt version
			int updateVersionPromptCode = Spider.getAdParams().getInt("UpdatePromptVersionNumber", 0);
			// get the previous prompt version
			int currentUpdateVersionPromptCode = Spider.settings.getInt("UpdateVersionPromptVersion", 0);
			if (updateVersionPromptCode != 0 && updateVersionPromptCode > 467) {
				if (currentUpdateVersionPromptCode < updateVersionPromptCode) {
					// Saving the new code here means later calls fall through to the count and
					// date check.
					Spider.settings.edit().putInt("UpdateVersionPromptVersion", updateVersionPromptCode)
							.putInt("UpdateVersionPromptCount", 0).putLong("UpdateVersionPromptFutureDate", -1)
							.apply();
					return true;
				}
				// At most 3 showings. A stored date of -1 counts as already due.
				if (Spider.settings.getInt("UpdateVersionPromptCount", 0) < 3) {
					Long scheduledTime = Spider.settings.getLong("UpdateVersionPromptFutureDate", -1);
					Long currentTime = System.currentTimeMillis();
					if (scheduledTime <= currentTime) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private void showUpdateVersionPrompt() {
		MessageBox mb = new MessageBox();
		mb.setTitleText(R.string.message_box_update_version_title);
		mb.setMainImage(R.drawable.message_box_spider_icon);
		mb.setMainText(R.string.message_box_update_version_text);
		mb.setButton1(R.string.message_box_update_version_no, new Runnable() {
			public void run() {
				// "No" and cancel both add one to the count and set the next prompt date from
				// getFutureDayTime(1, true).
				Long futureDate = getFutureDayTime(1, true);
				int timesPrompted = Spider.settings.getInt("UpdateVersionPromptCount", 0);
				Spider.settings.edit().putInt("UpdateVersionPromptCount", ++timesPrompted)
						.putLong("UpdateVersionPromptFutureDate", futureDate).apply();
			}
		});
		mb.setButton2(R.string.message_box_update_version_yes, new Runnable() {
			public void run() {
				Spider.logEvent("NewUpdatePrompt_Confirm", true);
				Shared.launchAppStorePage(Spider.appInstance, "com.cyreno.spider", (Spider.STORE == 1));
				// the user chose to update the app so we set the prompt count
				// to its limit so the app stops prompting them
				Spider.settings.edit().putInt("UpdateVersionPromptCount", 3)
						.putLong("UpdateVersionPromptFutureDate", -1).apply();
			}
		});
		mb.setCancelAction(mb.getButton1Action());
		mb.setButton1Colors(MessageBox.RED_BUTTON_COLOR, Color.WHITE);
		mb.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, Color.WHITE);
		mb.show();
		Spider.logEvent("NewUpdatePrompt_Show", true);
	}

	// ////// SHOW NEW CARD FONT MESSAGE ///////////
	private boolean shouldShowNewFeatureBox() {
		// If the device should not use modern cards, or "MODERN" is already chosen, the flag is
		// cleared for good. The box never appears later, even if those conditions change.
		if (Spider.shouldDeviceUseModernCards()
				&& !Spider.settings.getString("cfValue", "STD_BOLD").equals("MODERN")) {
			return (Spider.isNewInstall == false && Spider.settings.getBoolean("showNewCardFontMessage", true));
		} else {
			Spider.settings.edit().putBoolean("showNewCardFontMessage", false).apply();
			return false;
		}
	}

	private void showNewFeatureBoxMessage() {
		MessageBox mb = new MessageBox();
		mb.setTitleText(R.string.message_box_new_card_font_title);
		mb.setMainImage(R.drawable.message_box_modern_card);
		mb.setMainText(R.string.message_box_new_card_font_text);
		mb.setButton1(R.string.message_box_new_card_font_no, new Runnable() {
			public void run() {
				showNewFeatureBoxFollowUpMessage(false);
			}
		});
		mb.setButton2(R.string.message_box_new_card_font_yes, new Runnable() {
			public void run() {
				Spider.chooseCardFace("MODERN");
				SharedPreferences.Editor editor = Spider.settings.edit();
				editor.putString("cfValue", "MODERN");
				// commit writes synchronously before the cards are refreshed with the new face.
				editor.commit();
				for (int i = 0; i < Spider.mwview.cards.length; i++) {
					// Each card is refreshed on its own, so one failure does not stop the rest.
					try {
						Spider.mwview.cards[i].refreshCardSize(Spider.mwview.imageManager);
					} catch (Throwable t) {
					}
				}
				showNewFeatureBoxFollowUpMessage(true);
			}
		});
		mb.setCancelAction(mb.getButton1Action());
		mb.setButton1Colors(MessageBox.RED_BUTTON_COLOR, Color.WHITE);
		mb.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, Color.WHITE);
		mb.show();
		// Cleared as soon as the box is shown, whichever button is pressed, so the box is shown
		// only once.
		Spider.settings.edit().putBoolean("showNewCardFontMessage", false).apply();
	}

	private void showNewFeatureBoxFollowUpMessage(boolean activated) {
		MessageBox mb = new MessageBox();
		mb.setMainImage(R.drawable.message_box_modern_card);
		if (activated) {
			mb.setTitleText(R.string.message_box_new_card_font_activated_true_title);
			mb.setMainText(R.string.message_box_new_card_font_activated_true);
		} else {
			mb.setTitleText(R.string.message_box_new_card_font_activated_false_title);
			mb.setMainText(R.string.message_box_new_card_font_activated_false);
		}
		mb.setButton1(R.string.ok, null);
		mb.show();
	}

	private void updateBackground() {
		ImageView backgroundView = (ImageView) this.main.findViewById(R.id.backgroundView);
		backgroundView.setImageDrawable(imageManager.getBackground());
		updateBackgroundViewScaleType(backgroundView, backgroundIndex, imageManager.getBackground());
	}

	public void updateBackgroundViewScaleType(ImageView bgView, int bgIndex, Drawable bgDrawable) {
		// Crop-to-fit needs a positive intrinsic size. Drawables without one, such as plain
		// colors, stretch with FIT_XY instead.
		if (imageManager.cropToFitBackground(bgIndex) && (bgDrawable != null) && bgDrawable.getIntrinsicWidth() > 0
				&& bgDrawable.getIntrinsicHeight() > 0) {
			Shared.CropToFitHorizontal horizCrop = Shared.CropToFitHorizontal.CENTER;
			Shared.CropToFitVertical vertCrop = Shared.CropToFitVertical.CENTER;
			if (Spider.width > Spider.height) {
				// landscape mode
				if (bgIndex != 7)
					vertCrop = Shared.CropToFitVertical.BOTTOM;
			}
			bgView.setScaleType(ImageView.ScaleType.MATRIX);
			bgView.setImageMatrix(Shared.getCropToFitMatrix(bgDrawable.getIntrinsicWidth(),
					bgDrawable.getIntrinsicHeight(), Spider.width, Spider.height, horizCrop, vertCrop));
			bgView.invalidate();
		} else {
			bgView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}

	public void applyPreviewBackground(int bgIndex, int cbIndex, Drawable bg, Bitmap cbLandscape, Bitmap cbPortrait) {
		try {
			// Any pending theme reminder is cancelled first, even if imageManager is null.
			cancelScheduledReminderMessage("BgCbReminder");
			if (imageManager != null) {
				backgroundIndex = bgIndex;
				cardBackIndex = cbIndex;
				SharedPreferences.Editor editor = Spider.settings.edit();
				editor.putInt("Background", backgroundIndex);
				editor.putInt("CardBacks", cardBackIndex);
				editor.commit();
				editor = PreferenceManager.getDefaultSharedPreferences(Spider.appInstance.getBaseContext()).edit();
				// The default preferences store one-based strings. Index 4 is stored as "5", while
				// Spider.settings keeps the zero-based 4.
				editor.putString("bgPref", Integer.toString(backgroundIndex + 1));
				editor.putString("cbPref", Integer.toString(cardBackIndex + 1));
				editor.commit();
				imageManager.setBackgroundDrawable(bg);
				updateBackground();
				imageManager.setCardBackBitmap(cbLandscape, cbPortrait);
				// The card back is changed before resizeDeck, so the resize uses the new bitmaps.
				deck.changeCardBack(imageManager);
				deck.resizeDeck();
			}
		} catch (Throwable t) {
		}
	}

	public void showHolidayThemeMessageIfNeeded() {
		String holidayPrefName = "";
		int prefYearValue = 0;
		int bgIndex = 0;
		int cbIndex = 0;
		// Ranges are checked in order and the first match wins, so SUMMER_GAMES takes precedence
		// over SUMMER and NEW_YEARS over WINTER. Each theme pairs background n with card back n +
		// 28, for example 5 with 33.
		if (CalendarRanges.SUMMER_GAMES.isTodayInRange()) {
			holidayPrefName = "Sports";
			prefYearValue = CalendarRanges.SUMMER_GAMES.getSharedPreferencesYearValue();
			bgIndex = 5;
			cbIndex = 33;
		} else if (CalendarRanges.SUMMER.isTodayInRange()) {
			holidayPrefName = "Summer";
			prefYearValue = CalendarRanges.SUMMER.getSharedPreferencesYearValue();
			bgIndex = 4;
			cbIndex = 32;
		} else if (CalendarRanges.FALL.isTodayInRange()) {
			holidayPrefName = "Fall";
			prefYearValue = CalendarRanges.FALL.getSharedPreferencesYearValue();
			bgIndex = 6;
			cbIndex = 34;
		} else if (CalendarRanges.HALLOWEEN.isTodayInRange()) {
			holidayPrefName = "Halloween";
			prefYearValue = CalendarRanges.HALLOWEEN.getSharedPreferencesYearValue();
			bgIndex = 7;
			cbIndex = 35;
		} else if (CalendarRanges.NEW_YEARS.isTodayInRange()) {
			holidayPrefName = "NewYears";
			prefYearValue = CalendarRanges.NEW_YEARS.getSharedPreferencesYearValue();
			bgIndex = 10;
			cbIndex = 38;
		} else if (CalendarRanges.WINTER.isTodayInRange()) {
			holidayPrefName = "Winter";
			prefYearValue = CalendarRanges.WINTER.getSharedPreferencesYearValue();
			bgIndex = 8;
			cbIndex = 36;
		} else if (CalendarRanges.VALENTINES.isTodayInRange()) {
			holidayPrefName = "Valentines";
			prefYearValue = CalendarRanges.VALENTINES.getSharedPreferencesYearValue();
			bgIndex = 9;
			cbIndex = 37;
		} else if (CalendarRanges.SPRING.isTodayInRange()) {
			holidayPrefName = "Spring";
			prefYearValue = CalendarRanges.SPRING.getSharedPreferencesYearValue();
			bgIndex = 11;
			cbIndex = 39;
		} else if (CalendarRanges.RAIN.isTodayInRange()) {
			holidayPrefName = "Rain";
			prefYearValue = CalendarRanges.RAIN.getSharedPreferencesYearValue();
			bgIndex = 12;
			cbIndex = 40;
		}
		try {
			// have we already shown the user this years theme message
			if (!holidayPrefName.equals("") && Spider.settings.getInt(holidayPrefName, 0) != prefYearValue) {
				Spider.settings.edit().putInt(holidayPrefName, prefYearValue).apply();
				// Players already using both the theme's background and card back get no message,
				// but are still marked as seen.
				boolean themeUsed = (backgroundIndex == bgIndex && cardBackIndex == cbIndex);
				if (!themeUsed) {
					showHolidayThemeMessage(holidayPrefName, bgIndex, cbIndex);
					cancelScheduledReminderMessage("BgCbReminder");
				}
			}
		} catch (Throwable t) {
		}
	}

	public void showHolidayThemeMessage(String holiday, final int bgIndex, final int cbIndex) {
		int imageId, messageId;
		// These names must match the ones set in showHolidayThemeMessageIfNeeded. Any other name
		// returns without showing anything.
		if (holiday.equals("Sports")) {
			imageId = R.drawable.message_box_theme_sports;
			messageId = R.string.summerGamesThemeMessage;
		} else if (holiday.equals("Summer")) {
			imageId = R.drawable.message_box_theme_summer;
			messageId = R.string.summerThemeMessage;
		} else if (holiday.equals("Fall")) {
			imageId = R.drawable.message_box_theme_fall;
			messageId = R.string.fallThemeMessage;
		} else if (holiday.equals("Halloween")) {
			imageId = R.drawable.message_box_theme_halloween;
			messageId = R.string.halloweenThemeMessage;
		} else if (holiday.equals("NewYears")) {
			imageId = R.drawable.message_box_theme_newyears;
			messageId = R.string.newyearsThemeMessage;
		} else if (holiday.equals("Winter")) {
			imageId = R.drawable.message_box_theme_winter;
			messageId = R.string.winterThemeMessage;
		} else if (holiday.equals("Valentines")) {
			imageId = R.drawable.message_box_theme_valentines;
			messageId = R.string.valentinesThemeMessage;
		} else if (holiday.equals("Spring")) {
			imageId = R.drawable.message_box_theme_spring;
			messageId = R.string.springThemeMessage;
		} else if (holiday.equals("Rain")) {
			imageId = R.drawable.message_box_theme_rain;
			messageId = R.string.rainThemeMessage;
		} else {
			return;
		}
		MessageBox mb = new MessageBox();
		mb.setTitleText(R.string.themeMessageBoxTitle);
		mb.setMainText(messageId);
		mb.setMainImage(imageId);
		mb.setButton1(R.string.later, new Runnable() {
			public void run() {
				// "Later" and cancel both schedule the "BgCbReminder" reminder with (1, true).
				scheduleFutureReminder("BgCbReminder", 1, true);
			}
		});
		mb.setCancelAction(mb.getButton1Action());
		mb.setButton2(R.string.preview, new Runnable() {
			public void run() {
				PreviewScreen.show(bgIndex, cbIndex);
			}
		});
		mb.setButton1Colors(MessageBox.RED_BUTTON_COLOR, Color.WHITE);
		mb.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, Color.WHITE);
		mb.show();
	}
}
