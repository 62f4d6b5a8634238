/*
 * Withdraw-config answer. data.dfdrExplainV2 holds the list of withdrawal options, on the same
 * path GameExample reads from the event, and a titleCountConfig string.
 */
package com.valrera.android.xsbusi.module;

import java.util.List;

public class WithdrawConfigV3 extends BaseRespBean {
    public Data data;

    public static class Data {
        public String type;
        public DfdrExplain dfdrExplainV2;
    }

    public static class DfdrExplain {
        public List<WithdrawItemV3> withdrawConfigs;
        public String titleCountConfig;
    }
}
