package com.cyreno.sfl.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The cross-promotion lists: which of the app's entries the cross-promo tray and the
 * congratulations screen offer. The app hands over all its entries with init, together with the
 * text IDs (from its ad params) that each list takes. Tapdaq tray ads are added to the tray on
 * top of them once they have been sorted.
 */
public class CrossPromo {

    private static CrossPromo instance;

    private boolean trayEnabled;
    private boolean usingLiveValues;
    private final List<CrossPromoButtonData> ownTrayButtons = new ArrayList<CrossPromoButtonData>();
    private final List<CrossPromoButtonData> tapdaqTrayButtons = new ArrayList<CrossPromoButtonData>();
    private final List<CrossPromoButtonData> trayButtons = new ArrayList<CrossPromoButtonData>();
    private final List<CrossPromoButtonData> congratsApps = new ArrayList<CrossPromoButtonData>();
    private int nextCongratsIndex = 0;

    public static synchronized CrossPromo instance() {
        if (instance == null) {
            instance = new CrossPromo();
        }
        return instance;
    }

    /**
     * Sets up both lists, dropping earlier Tapdaq ads. trayContents and congratsContents are
     * space-separated text IDs (CrossPromoButtonData.getAppNameKey) in the order the entries are
     * shown: the tray takes the TRAY and TRAY_FEATURED entries with those IDs, the congratulations
     * screen the CONGRATS ones. Entries this device can't take (too old, wrong store, app
     * installed already) are left out. A list that is not enabled stays empty.
     */
    public void init(boolean trayEnabled, boolean congratsEnabled, String trayContents, String congratsContents,
                     List<CrossPromoButtonData> buttonDatas) {
        this.trayEnabled = trayEnabled;
        Context context = SFLApp.getContext();
        ownTrayButtons.clear();
        tapdaqTrayButtons.clear();
        congratsApps.clear();
        nextCongratsIndex = 0;
        if (trayEnabled) {
            addMatching(ownTrayButtons, trayContents, buttonDatas, false, context);
        }
        if (congratsEnabled) {
            addMatching(congratsApps, congratsContents, buttonDatas, true, context);
        }
        trayButtons.clear();
        trayButtons.addAll(ownTrayButtons);
    }

    private static void addMatching(List<CrossPromoButtonData> list, String contents, List<CrossPromoButtonData> buttonDatas,
                                    boolean congrats, Context context) {
        if (contents == null) {
            return;
        }
        for (String key : contents.trim().split("\\s+")) {
            for (CrossPromoButtonData data : buttonDatas) {
                boolean isCongrats = data.getButtonType() == CrossPromoButtonData.ButtonType.CONGRATS;
                if (isCongrats == congrats && data.getAppNameKey().equals(key) && data.isAvailable(context)) {
                    list.add(data);
                }
            }
        }
    }

    public void setCrossPromoLiveValuesStatus(boolean live) {
        usingLiveValues = live;
    }

    /** True when the lists come from live ad params (or Tapdaq), not from the built-in defaults. */
    public boolean isUsingLiveCrossPromoValues() {
        return usingLiveValues;
    }

    public boolean isTrayEnabled() {
        return trayEnabled;
    }

    public List<CrossPromoButtonData> getTrayButtons() {
        return trayButtons;
    }

    public List<CrossPromoButtonData> getCongratsAppsList() {
        return congratsApps;
    }

    /**
     * The entry for the next congratulations screen: the congrats apps take turns. Null when there
     * is none.
     */
    public CrossPromoButtonData getCongratsButton() {
        if (congratsApps.isEmpty()) {
            return null;
        }
        CrossPromoButtonData data = congratsApps.get(nextCongratsIndex % congratsApps.size());
        nextCongratsIndex++;
        return data;
    }

    /** A Tapdaq tray ad that has loaded; it shows in the tray after sortTapdaqTrayButtons. */
    public void addTapdaqCrossPromoButton(CrossPromoButtonData buttonData) {
        tapdaqTrayButtons.add(buttonData);
    }

    /**
     * Puts the Tapdaq ads in tray slot order and makes the tray show them, ahead of the app's own
     * entries.
     */
    public void sortTapdaqTrayButtons() {
        Collections.sort(tapdaqTrayButtons, new Comparator<CrossPromoButtonData>() {
            @Override
            public int compare(CrossPromoButtonData a, CrossPromoButtonData b) {
                return a.getTrayPosition() - b.getTrayPosition();
            }
        });
        trayButtons.clear();
        trayButtons.addAll(tapdaqTrayButtons);
        trayButtons.addAll(ownTrayButtons);
    }
}
