/*
 * Answer to a red-packet claim: the amount won, the new balance and a level, inside data.
 */
package com.valrera.android.xsbusi.module;

public class RedPacketGetResult extends BaseRespBean {
    public Data data;

    public static class Data {
        public String amount;
        public String balance;
        public int level;
    }
}
