package com.cyreno.spider;

import android.view.View;
import com.cyreno.sfl.common.CrossPromo;
import com.cyreno.sfl.common.CrossPromoButtonData;
import com.cyreno.sfl.common.MWImage;

import java.util.ArrayList;
import java.util.List;

public class MWView extends View implements AnimationListener {

	/**
	 * Builds every cross-promo button entry, applies any ad-param overrides, then hands the whole
	 * list to the CrossPromo singleton. Most games have a TRAY and a CONGRATS entry under the same
	 * text ID, told apart by ButtonType. Every attribution URL keeps exactly one %s, in the
	 * device_id field.
	 */
	private void initCrossPromo() {
		final List<CrossPromoButtonData> crossPromoButtonDatas = new ArrayList<>();
		// Tray image sizes. Each featured size is exactly double the tray size at the same index:
		// 48 to 96, 64 to 128, 96 to 192, 128 to 256.
		final int[] traySizes = {48, 64, 96, 128};
		final int[] trayFeaturedSizes = {96, 128, 192, 256};

		// Note: don't put spaces in text ID strings
		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"solitaire_featured",
				R.string.solitaire_app_name,
				"com.cyreno.solitaire",
				CrossPromoButtonData.ButtonType.TRAY_FEATURED,
				new MWImage("cross_promo_tray_solitaire_featured_", trayFeaturedSizes))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_01&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
		);

		// Decided once, so every tray link below uses the same set
		final boolean useTapdaqLinks = shouldUseTapdaqCrossPromo();

		// With useTapdaqLinks false this is the same URL as the solitaire featured entry (campaign
		// 01), so the featured and tray buttons share one link. Freecell (06) and Match and Rescue
		// (11) follow the same pattern.
		final String solitaireTrayAttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_02&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_01&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		// Same text ID and package as the congrats entry below; only ButtonType, image and links
		// differ. It has its own Amazon URL, which the featured entry lacks.
		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"solitaire",
				R.string.solitaire_app_name,
				"com.cyreno.solitaire",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_solitaire_", traySizes))
				.setAttributionUrlDefault(solitaireTrayAttrLink)
				.setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_03&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
		);

		// Congrats entries take a single drawable resource rather than a name prefix with a size
		// list.
		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"solitaire",
				R.string.solitaire_app_name,
				"com.cyreno.solitaire",
				CrossPromoButtonData.ButtonType.CONGRATS,
				new MWImage(R.drawable.cross_promo_congrats_solitaire))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_04&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_05&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"freecell_featured",
				R.string.freecell_app_name,
				"com.cyreno.freecell",
				CrossPromoButtonData.ButtonType.TRAY_FEATURED,
				new MWImage("cross_promo_tray_freecell_featured_", trayFeaturedSizes))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_06&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
		);

		// Chosen from the same useTapdaqLinks flag as every other tray link, so all tray links
		// switch together.
		final String freecellTrayAttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_07&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_06&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"freecell",
				R.string.freecell_app_name,
				"com.cyreno.freecell",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_freecell_", traySizes))
				.setAttributionUrlDefault(freecellTrayAttrLink)
				.setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_08&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"freecell",
				R.string.freecell_app_name,
				"com.cyreno.freecell",
				CrossPromoButtonData.ButtonType.CONGRATS,
				new MWImage(R.drawable.cross_promo_congrats_freecell))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_09&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_10&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
		);

		// Match and Rescue entries all set SDK level 16 and are available on Amazon. None of them
		// sets a separate Amazon URL.
		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"match_and_rescue_featured",
				R.string.match_rescue_app_name,
				"com.cyreno.MatchAndRescue",
				CrossPromoButtonData.ButtonType.TRAY_FEATURED,
				new MWImage("cross_promo_tray_match_rescue_featured_", trayFeaturedSizes))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_11&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(16)
				.setAvailableOnAmazon(true)
		);

		final String matchAndRescueTrayAttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_12&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_11&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		// The tray button uses the short app name string. The featured and congrats buttons use
		// the full name.
		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"match_and_rescue",
				R.string.match_rescue_app_name_short,
				"com.cyreno.MatchAndRescue",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_match_rescue_", traySizes))
				.setAttributionUrlDefault(matchAndRescueTrayAttrLink)
				.setMinSDKLevelSupported(16)
				.setAvailableOnAmazon(true)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"match_and_rescue",
				R.string.match_rescue_app_name,
				"com.cyreno.MatchAndRescue",
				CrossPromoButtonData.ButtonType.CONGRATS,
				new MWImage(R.drawable.cross_promo_congrats_match_rescue))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_13&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(16)
				.setAvailableOnAmazon(true)
		);

		// 52 Pick-Up cross promo button
		final String fiftyTwoPickupTrayAttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_14&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_15&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		// 52 Pick-Up has no featured entry, only tray and congrats.
		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"52_pickup",
				R.string.fiftytwo_pickup,
				"com.cyreno.FiftyTwoCardPickup",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_52_pickup_", traySizes))
				.setAttributionUrlDefault(fiftyTwoPickupTrayAttrLink)
				.setMinSDKLevelSupported(14)
				.setAvailableOnAmazon(true)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"52_pickup",
				R.string.fiftytwo_pickup,
				"com.cyreno.FiftyTwoCardPickup",
				CrossPromoButtonData.ButtonType.CONGRATS,
				new MWImage(R.drawable.cross_promo_congrats_52_pickup))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_16&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(14)
				.setAvailableOnAmazon(true)
		);

		// Excite Bear
		final String exciteBearTrayAttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_17&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_18&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"excite_bear",
				R.string.excite_bear,
				"com.cyreno.ExciteBear",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_excite_bear_", traySizes))
				.setAttributionUrlDefault(exciteBearTrayAttrLink)
				.setMinSDKLevelSupported(14)
				.setAvailableOnAmazon(true)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"excite_bear",
				R.string.excite_bear,
				"com.cyreno.ExciteBear",
				CrossPromoButtonData.ButtonType.CONGRATS,
				new MWImage(R.drawable.cross_promo_congrats_excite_bear))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_19&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(14)
				.setAvailableOnAmazon(true)
		);

		// Tri-Peaks cross promo button
		final String triPeaksTrayAttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_20&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_21&network_id=69&device_id=%s&site_id=none-provided";

		// Tri-Peaks sets an Amazon URL on both tray and congrats alongside the switched default
		// link.
		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"tri_peaks",
				R.string.tri_peaks,
				"com.cyreno.TriPeaksFree",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_tri_peaks_", traySizes))
				.setAttributionUrlDefault(triPeaksTrayAttrLink)
				.setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_22&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(16)
				.setAvailableOnAmazon(true)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"tri_peaks",
				R.string.tri_peaks,
				"com.cyreno.TriPeaksFree",
				CrossPromoButtonData.ButtonType.CONGRATS,
				new MWImage(R.drawable.cross_promo_congrats_tri_peaks))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_23&network_id=69&device_id=%s&site_id=none-provided")
				.setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_24&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(16)
				.setAvailableOnAmazon(true)
		);

		//Pyramid
		// Amazon not supported for Pyramid
		final String pyramidTrayAttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_25&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_26&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		// Pyramid and Gin Rummy are marked unavailable on Amazon and set no Amazon URL.
		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"pyramid",
				R.string.pyramid,
				"com.cyreno.PyramidFree",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_pyramid_", traySizes))
				.setAttributionUrlDefault(pyramidTrayAttrLink)
				.setMinSDKLevelSupported(16)
				.setAvailableOnAmazon(false)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"pyramid",
				R.string.pyramid,
				"com.cyreno.PyramidFree",
				CrossPromoButtonData.ButtonType.CONGRATS,
				new MWImage(R.drawable.cross_promo_congrats_pyramid))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_27&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(16)
				.setAvailableOnAmazon(false)
		);

		//Gin Rummy
		// Amazon not supported for Gin Rummy
		final String ginRummyTrayAttrUrl = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_28&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_29&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		// The tray image prefix is "ginrummy" with no underscore, unlike the "gin_rummy" text ID.
		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"gin_rummy",
				R.string.gin_rummy,
				"com.cyreno.GinRummy",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_ginrummy_", traySizes))
				.setAttributionUrlDefault(ginRummyTrayAttrUrl)
				.setMinSDKLevelSupported(14)
				.setAvailableOnAmazon(false)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"gin_rummy",
				R.string.gin_rummy,
				"com.cyreno.GinRummy",
				CrossPromoButtonData.ButtonType.CONGRATS,
				new MWImage(R.drawable.cross_promo_congrats_ginrummy))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_30&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(14)
				.setAvailableOnAmazon(false)
		);

		//Jigsaw Puzzle
		final String jigsawPuzzleTrayAttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_31&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_32&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		// The tray uses the short name string and congrats uses the full one. Both carry a
		// separate Amazon URL.
		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"jigsaw_puzzle",
				R.string.jigsaw_puzzle_short,
				"com.criticalhitsoftware.jigsawpuzzle",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_jigsaw_puzzle_", traySizes))
				.setAttributionUrlDefault(jigsawPuzzleTrayAttrLink)
				.setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_33&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(16)
				.setAvailableOnAmazon(true)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"jigsaw_puzzle",
				R.string.jigsaw_puzzle,
				"com.criticalhitsoftware.jigsawpuzzle",
				CrossPromoButtonData.ButtonType.CONGRATS,
				new MWImage(R.drawable.cross_promo_congrats_jigsaw_puzzle))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_34&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_35&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(16)
				.setAvailableOnAmazon(true)
		);

		// Destination Solitaire
		// Amazon not supported
		final String sol1AttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_36&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_37&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		// The three Destination Solitaire tray entries share one package but have distinct text
		// IDs, image prefixes and link pairs. Each ID must stay unique to be picked on its own.
		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"destination_sol_1",
				R.string.destination_sol_small,
				"com.cyreno.destinationsolitaire",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_destination_sol_01_", traySizes))
				.setAttributionUrlDefault(sol1AttrLink)
				.setMinSDKLevelSupported(18)
				.setAvailableOnAmazon(false)
		);

		final String sol2AttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_38&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_39&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"destination_sol_2",
				R.string.destination_sol_small,
				"com.cyreno.destinationsolitaire",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_destination_sol_02_", traySizes))
				.setAttributionUrlDefault(sol2AttrLink)
				.setMinSDKLevelSupported(18)
				.setAvailableOnAmazon(false)
		);

		final String sol3AttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_40&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_41&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"destination_sol_3",
				R.string.destination_sol_small,
				"com.cyreno.destinationsolitaire",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_destination_sol_03_", traySizes))
				.setAttributionUrlDefault(sol3AttrLink)
				.setMinSDKLevelSupported(18)
				.setAvailableOnAmazon(false)
		);

		// Takeover entries use fixed URLs and are not switched by useTapdaqLinks. Each has its own
		// text ID and image prefix, 01 to 05.
		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"destination_sol_takeover_1",
				R.string.tray_takeover_blank,
				"com.cyreno.destinationsolitaire",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_takeover_destination_sol_01_", traySizes))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_42&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(18)
				.setAvailableOnAmazon(false)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"destination_sol_takeover_2",
				R.string.tray_takeover_blank,
				"com.cyreno.destinationsolitaire",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_takeover_destination_sol_02_", traySizes))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_43&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(18)
				.setAvailableOnAmazon(false)
		);

		// Only takeover 3 uses the destination_sol_tray_takeover label. The other takeovers use
		// tray_takeover_blank.
		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"destination_sol_takeover_3",
				R.string.destination_sol_tray_takeover,
				"com.cyreno.destinationsolitaire",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_takeover_destination_sol_03_", traySizes))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_44&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(18)
				.setAvailableOnAmazon(false)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"destination_sol_takeover_4",
				R.string.tray_takeover_blank,
				"com.cyreno.destinationsolitaire",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_takeover_destination_sol_04_", traySizes))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_45&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(18)
				.setAvailableOnAmazon(false)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"destination_sol_takeover_5",
				R.string.tray_takeover_blank,
				"com.cyreno.destinationsolitaire",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_takeover_destination_sol_05_", traySizes))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_46&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(18)
				.setAvailableOnAmazon(false)
		);

		// The congrats text ID is "destination_sol", unlike the numbered tray IDs. Destination
		// Solitaire entries all require SDK level 18 and are off for Amazon.
		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"destination_sol",
				R.string.destination_sol,
				"com.cyreno.destinationsolitaire",
				CrossPromoButtonData.ButtonType.CONGRATS,
				new MWImage(R.drawable.cross_promo_congrats_destination_sol))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_47&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(18)
				.setAvailableOnAmazon(false)
		);

		// Default for cross promo is on
		boolean adParamsEnabled = true;
		// The defaults are space-separated lists of text IDs, which is why text IDs must not
		// contain spaces. "solitaire" and "freecell" are the plain IDs shared by the tray and
		// congrats entries, not the "_featured" ones.
		String adParamsTray = "solitaire freecell";
		String adParamsCongrats = "solitaire freecell";

		// Override the defaults with ad params, if available
		if (Spider.getAdParams() != null) {
			// Each getter gets the current default as its fallback, so a missing key keeps the
			// default value rather than clearing it.
			adParamsEnabled = Spider.getAdParams().getBool("CrossPromo", adParamsEnabled);
			adParamsTray = Spider.getAdParams().getString("CrossPromoTray", adParamsTray);
			adParamsCongrats = Spider.getAdParams().getString("CrossPromoCongrats", adParamsCongrats);

			// The live-values status is set only when ad params exist; with no ad params it is
			// never touched here. It is true only for a status of exactly "Web", since equals is
			// case-sensitive.
			boolean adParamsWeb = Spider.getAdParams().status.equals("Web");
			// Passing the flag on every init keeps the singleton in step with the ad params just
			// read.
			CrossPromo.instance().setCrossPromoLiveValuesStatus(adParamsWeb);
		}

		// adParamsEnabled fills both of the first two arguments, so the single "CrossPromo" param
		// switches both of them together; there is no separate param for each.
		CrossPromo.instance().init(adParamsEnabled, adParamsEnabled, adParamsTray, adParamsCongrats, crossPromoButtonDatas);
	}

}
