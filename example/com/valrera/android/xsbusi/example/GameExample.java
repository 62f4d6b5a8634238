/*
 * Drives the SDK the way a game would, end to end under Robolectric: it starts a GameServerStub,
 * initialises XSBusi against its URL and keeps every SDK event by name in lastEvents. Each later
 * step calls a service and then waits for the matching event, because BaseService posts its
 * answers to the main looper, which runs only when the test idles it. The steps depend on each
 * other. Merges need the init config, the tap needs the configId from "redpacket_config", and the
 * withdraw needs the withdraw config and the balance built up by the earlier claims.
 */
package com.valrera.android.xsbusi.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import base.common.lib.service.ServiceLocator;
import base.common.lib.service.event.EventSender;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.service.RedPacketServiceV3;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;
import com.valrera.android.xsbusi.stub.GameServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's part, under Robolectric: start the SDK against the game-server stand-in, then merge,
 * claim a red packet, take the new-user reward, load the withdraw config and withdraw.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private final Map<String, String> lastEvents = new HashMap<>();

    @Test
    public void play() throws Exception {
        GameServerStub server = new GameServerStub(0);
        // Keeps only the newest payload for each event name; await watches this map to see an
        // answer arrive.
        EventSender.getInstance().setListener(new EventSender.Listener() {
            @Override
            public void onEvent(String name, String json) {
                System.out.println("event " + name + " " + json);
                lastEvents.put(name, json);
            }
        });
        XSBusi.init(RuntimeEnvironment.getApplication(), server.url());
        Robolectric.buildActivity(Activity.class).setup();
        // getCombineRate stays 0 until the init config's callback has run on the main looper, so
        // this spins the looper until the config has loaded.
        while (XSBusiSdk.getCombineRate() == 0) {
            idle();
        }

        RedPacketServiceV3 redPacket = ServiceLocator.get(RedPacketServiceV3.class);
        int rest;
        // syntheticCheck returns the merges still needed; when it reaches 0 the SDK has sent the
        // "redpacket_config" event that the next step reads its configId from.
        do {
            rest = redPacket.syntheticCheck();
            System.out.println("merge, " + rest + " to the next red packet");
        } while (rest > 0);
        JSONObject offer = JSON.parseObject(lastEvents.get("redpacket_config")).getJSONObject("config");
        redPacket.handleRedPacketClick(offer.getString("configId"), false);
        await("redpacket_got");

        redPacket.getNewReward();
        await("new_reward");

        WithdrawServiceV5 withdraw = ServiceLocator.get(WithdrawServiceV5.class);
        withdraw.getGameConfig("", true);
        JSONObject config = JSON.parseObject(await("withdraw_config"));
        // Withdraws with the first option whose balance is no more than the user's amount; if no
        // option qualifies, no withdrawal is made.
        for (Object item : config.getJSONObject("dfdrExplainV2").getJSONArray("withdrawConfigs")) {
            JSONObject option = (JSONObject) item;
            if (Double.parseDouble(option.getString("balance")) <= Double.parseDouble(XSBusiSdk.getUserAmount())) {
                withdraw.withdraw(option.getIntValue("id"), "player@upi", "00012345", "A Player");
                await("withdraw");
                break;
            }
        }
        server.stop();
    }

    /**
     * Drops any earlier payload first, so an old event of the same name can't end the wait. Waits
     * up to 10 seconds of wall time and returns null if the event never comes.
     */
    private String await(String name) throws InterruptedException {
        lastEvents.remove(name);
        long end = System.currentTimeMillis() + 10000;
        while (!lastEvents.containsKey(name) && System.currentTimeMillis() < end) {
            idle();
        }
        return lastEvents.get(name);
    }

    private void idle() throws InterruptedException {
        // Runs the callbacks already posted to the main looper, then sleeps briefly so network
        // threads can finish and post theirs.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
