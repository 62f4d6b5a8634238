package com.valrera.android.xsbusi;

import base.common.lib.app.ad.ActivityTracker;
import base.common.lib.service.ServiceLocator;

import android.app.Application;
import android.content.Context;

import com.valrera.android.xsbusi.service.InitConfigService;

/**
 * The SDK's start: the game calls init once, on the main thread.
 */
public class XSBusi {
    public static Context context;
    private static String serverUrl;

    /**
     * @param serverUrl the game server's address, ending in "/"; actions are appended to it
     */
    public static void init(Application application, String serverUrl) {
        context = application.getApplicationContext();
        XSBusi.serverUrl = serverUrl;
        application.registerActivityLifecycleCallbacks(new ActivityTracker());
        ServiceLocator.get(InitConfigService.class).checkConfigUpdate();
    }

    public static String getServerUrl() {
        return serverUrl;
    }
}
