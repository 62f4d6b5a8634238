package com.valrera.android.sdk.utils;

import base.common.lib.service.prefs.PrefsCounter;

import com.valrera.android.xsbusi.XSBusi;

public class IDT {

    /**
     * The country code that the init config stored under "QUIZ_COUNTRY".
     */
    public static String getCountry() {
        return PrefsCounter.getString("QUIZ_COUNTRY", "");
    }

    /**
     * The app's install source: its installer's package name, empty when none.
     */
    public static String getChannelAttr() {
        String installer = XSBusi.context.getPackageManager()
                .getInstallerPackageName(XSBusi.context.getPackageName());
        return installer == null ? "" : installer;
    }
}
