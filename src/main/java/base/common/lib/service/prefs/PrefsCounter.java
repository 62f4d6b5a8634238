/*
 * Static wrappers over one private SharedPreferences file. Each call fetches the file through
 * XSBusi.context, so none may run before XSBusi.init.
 */
package base.common.lib.service.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrera.android.xsbusi.XSBusi;

/**
 * The SDK's stored values, in one SharedPreferences file of the application.
 */
public class PrefsCounter {
    private static final String FILE = "xsbusi_prefs";

    private static SharedPreferences prefs() {
        return XSBusi.context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply() writes to disk in the background, yet a read right after it still sees the new
        // value.
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}
