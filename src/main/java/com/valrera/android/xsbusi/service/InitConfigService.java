/*
 * Loads the init config from "oscard/init/config" through BaseService. It stores the config's
 * country for IDT.getCountry and passes its data to XSBusiSdk and its force-ad rules to callers of
 * getForceCfgs.
 */
package com.valrera.android.xsbusi.service;

import base.common.lib.service.prefs.PrefsCounter;

import com.valrera.android.xsbusi.module.AdRule;
import com.valrera.android.xsbusi.module.AppConfigV2;

import java.util.List;

/**
 * The init config, loaded by XSBusi.init.
 */
public class InitConfigService extends BaseService<AppConfigV2> {

    @Override
    public String getRequestAction() {
        return "oscard/init/config";
    }

    @Override
    public void onUpdateConfigSuccess() {
        super.onUpdateConfigSuccess();
        // A successful answer can lack data; then no country is stored.
        if (config.data != null) {
            PrefsCounter.putString("QUIZ_COUNTRY", config.data.country);
        }
    }

    /**
     * The loaded config's data, null before it arrives.
     */
    public AppConfigV2.Data getData() {
        // Also null when the answer carried no data.
        return config == null ? null : config.data;
    }

    public List<AdRule> getForceCfgs() {
        AppConfigV2.Data data = getData();
        // Null before the config loads, or when the config lists no rules.
        return data == null ? null : data.forceCfgs;
    }
}
