package base.common.lib.app.util;

import android.content.Context;
import android.widget.Toast;

public class ToastCompat {
    private static Toast prepared;

    public static void show(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * Cancels the toast that the previous call was given, so reward tips never queue behind each
     * other.
     */
    public static void prepare(Toast toast) {
        if (prepared != null) {
            prepared.cancel();
        }
        prepared = toast;
    }
}
