/*
 * Keeps the user's balance as the server's decimal string in preferences, so it survives restarts.
 * onReward stores each new balance and the getters read it back.
 */
package com.valrera.android.xsbusi.service;

import base.common.lib.service.prefs.PrefsCounter;
import base.common.lib.service.util.AmountFormatter;

/**
 * The user's balance, as the server last reported it.
 */
public class GameDataService {
    private static final String KEY_BALANCE = "USER_BALANCE";

    /**
     * Overwrites the stored balance with the server's value instead of adding amount to it.
     */
    public void onReward(int source, String amount, String balance) {
        PrefsCounter.putString(KEY_BALANCE, balance);
    }

    public String getAmountString() {
        // "0" until the first reward stores a balance.
        return PrefsCounter.getString(KEY_BALANCE, "0");
    }

    /**
     * Whole part only: "12.9" gives 12, and unreadable text gives 0.
     */
    public int getAmount() {
        return AmountFormatter.parse(getAmountString());
    }
}
