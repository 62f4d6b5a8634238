// Stand-in for the analytics service: events are written to Logcat under the tag "Analytics".
package base.common.lib.app.util;

import android.util.Log;

public class Analytics {
    public static final String TAG = "Analytics";

    public static void log(String name) {
        Log.i(TAG, name);
    }

    public static void log(String name, String json) {
        Log.i(TAG, name + " " + json);
    }
}
