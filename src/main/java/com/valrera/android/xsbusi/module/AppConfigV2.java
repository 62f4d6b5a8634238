/*
 * Shape of the init-config answer, filled from JSON into public fields. data stays null if the
 * answer has none, and both InitConfigService and XSBusiSdk check for that.
 */
package com.valrera.android.xsbusi.module;

import java.util.List;

/**
 * The init config.
 */
public class AppConfigV2 extends BaseRespBean {
    public Data data;

    public static class Data {
        public int combineRate;
        public int fullVideoCount;
        public boolean bidding;
        public boolean showToast;
        public boolean optimizePop;
        public double usToYnRate;
        /**
         * Copied to preferences under "QUIZ_COUNTRY" on each load, where IDT.getCountry reads it.
         */
        public String country;
        public List<AdRule> forceCfgs;
    }
}
