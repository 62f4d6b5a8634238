// Stand-in for the ad SDK: a show "plays" on the main looper, with no ad network behind it.
package com.valrera.android.xsbusi;

import android.os.Handler;
import android.os.Looper;

import com.valrera.android.sdk.bean.AdData;

public class XSAdSdk {
    /** How long a video plays before its reward, long enough for the 1 s reward tip to show. */
    public static final long PLAY_MS = 2000;

    /** Set only by tests: every show fails. */
    public static boolean failShows;

    public interface AdListener {
        void onVideoPlay();

        void onVideoReward();

        void onVideoFail();
    }

    /**
     * Plays the ad asked for: onVideoPlay at once, onVideoReward PLAY_MS later.
     */
    public static void showAd(AdData adData, final AdListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (failShows) {
                    listener.onVideoFail();
                    return;
                }
                listener.onVideoPlay();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onVideoReward();
                    }
                }, PLAY_MS);
            }
        });
    }
}
