/*
 * Returns the ANDROID_ID secure setting, read through the given context's content resolver.
 */
package com.valrera.android.sdk.utils;

import android.content.Context;
import android.provider.Settings;

public class UtilsHelper {

    public static String getAndroidid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
