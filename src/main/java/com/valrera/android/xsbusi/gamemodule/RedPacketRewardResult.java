/*
 * Public-field result of a red-packet claim. Its fields match the keys that RedPacketTest reads
 * from the "redpacket_got" event, where code 0 marks success.
 */
package com.valrera.android.xsbusi.gamemodule;

public class RedPacketRewardResult {
    public int code;
    public String msg;
    public String configId;
    public boolean adDone;
    public String amount;
    public int realSource;

    public RedPacketRewardResult(int code, String msg, String configId, boolean adDone, String amount) {
        this.code = code;
        this.msg = msg;
        this.configId = configId;
        this.adDone = adDone;
        this.amount = amount;
    }

    /**
     * Same as the five-argument constructor plus realSource; the other constructor leaves
     * realSource at 0.
     */
    public RedPacketRewardResult(int code, String msg, String configId, boolean adDone, String amount,
                                 int realSource) {
        this(code, msg, configId, adDone, amount);
        this.realSource = realSource;
    }
}
