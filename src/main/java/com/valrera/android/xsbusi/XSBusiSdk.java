/*
 * Static figures the game polls. The balance comes from GameDataService, the withdrawal figure
 * from WithdrawServiceV5 and the claim count from RedPacketServiceV3. The rest come from the init
 * config through InitConfigService. Every getter looks its service up through ServiceLocator on
 * each call, so it reflects the latest loaded state rather than a snapshot.
 */
package com.valrera.android.xsbusi;

import base.common.lib.service.ServiceLocator;
import base.common.lib.service.event.EventSender;

import com.alibaba.fastjson.JSONObject;
import com.valrera.android.xsbusi.module.AppConfigV2;
import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.RedPacketServiceV3;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;

/**
 * The SDK's figures, each from its one source. Init-config values are 0 or false before the
 * config arrives.
 */
public class XSBusiSdk {

    /**
     * Null until InitConfigService holds a config with data; every getter below checks this before
     * reading a field.
     */
    private static AppConfigV2.Data initConfig() {
        return ServiceLocator.get(InitConfigService.class).getData();
    }

    public static String getUserAmount() {
        return ServiceLocator.get(GameDataService.class).getAmountString();
    }

    /**
     * The withdrawal figure that the reward tip counts towards.
     */
    public static int getBubble() {
        return ServiceLocator.get(WithdrawServiceV5.class).getControl();
    }

    public static int getSUCCCount() {
        return ServiceLocator.get(RedPacketServiceV3.class).getSUCCCOUNT();
    }

    public static int getCombineRate() {
        // GameExample polls this to detect that the config has arrived, so a loaded config whose
        // combineRate is 0 looks the same as no config.
        return initConfig() == null ? 0 : initConfig().combineRate;
    }

    public static int getFullVideoCount() {
        return initConfig() == null ? 0 : initConfig().fullVideoCount;
    }

    public static boolean bidding() {
        return initConfig() != null && initConfig().bidding;
    }

    public static boolean isShowToast() {
        return initConfig() != null && initConfig().showToast;
    }

    public static boolean getOptimizePop() {
        return initConfig() != null && initConfig().optimizePop;
    }

    public static double getUsToYnRate() {
        return initConfig() == null ? 0 : initConfig().usToYnRate;
    }

    /**
     * Sends the game the balance, so that its display follows each claim.
     */
    public static void refreshAccount() {
        // The payload is {"amount": balance string}; for example, {"amount":"30"} after a first
        // claim of 30, as RedPacketTest checks.
        JSONObject object = new JSONObject();
        object.put("amount", getUserAmount());
        EventSender.getInstance().send("account", object.toJSONString());
    }
}
