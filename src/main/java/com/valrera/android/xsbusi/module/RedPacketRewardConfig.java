package com.valrera.android.xsbusi.module;

import java.util.UUID;

/**
 * A red packet offered to the game, claimable by its configId.
 */
public class RedPacketRewardConfig {
    public String configId = UUID.randomUUID().toString();
    public int realSource;
    public int source;
    public boolean hasExtraRewardv2;
    public boolean isFullVideo;
    public int times;
    public int index;
    public boolean showRedUI;
}
