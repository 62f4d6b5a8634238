// Stand-in for the device-stats service: the device from android.os.Build, and no risk flag.
package base.common.lib.app.util;

import android.os.Build;

public class StatsHelper {

    public static String mobileInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The service's risk flag; "0" is none.
     */
    public static String flag() {
        return "0";
    }
}
