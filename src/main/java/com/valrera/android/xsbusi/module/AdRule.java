package com.valrera.android.xsbusi.module;

/**
 * A force-ad rule: the claimed-packet range times [from, to] (-1 open) and the rate steps between
 * ad-backed packets.
 */
public class AdRule {
    public int[] times;
    public int[] rate;
}
