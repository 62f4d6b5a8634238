/*
 * Checks RedPacketServiceV3 against a test server, using SdkTestBase's events, awaitEvent,
 * analytics, server and init helpers. Each test clears events before it acts, so awaitEvent reads
 * the answer to that action and not an older one. The tests pin the service's observable rules: an
 * offer every three merges, single-use configIds, claims of 30 without an extra reward and 90
 * after an ad, refusal of repeat taps while an ad plays, bidding winners and ties, force-rule hits
 * and a one-time new-user reward.
 */
package com.valrera.android.xsbusi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import base.common.lib.app.ad.BiddingSource;
import base.common.lib.service.ServiceLocator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.sdk.R;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.XSBusiSdk;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

public class RedPacketTest extends SdkTestBase {

    private RedPacketServiceV3 service() {
        return ServiceLocator.get(RedPacketServiceV3.class);
    }

    /** Offers a packet for source and returns its configId. */
    private String offer(int source) {
        // Clears first so that awaitEvent returns this offer's config, not an earlier one.
        events.clear();
        service().getWinRewardConfig(source);
        return awaitEvent("redpacket_config").getJSONObject("config").getString("configId");
    }

    /** Taps configId and returns the "redpacket_got" that answers. */
    private JSONObject tap(String configId, boolean withoutAd) {
        // Clears first so that an earlier claim's "redpacket_got" isn't mistaken for this tap's
        // answer.
        events.clear();
        service().handleRedPacketClick(configId, withoutAd);
        return awaitEvent("redpacket_got");
    }

    private void assertResult(int code, int msg, JSONObject got) {
        assertEquals(code, got.getIntValue("code"));
        // Messages are compared with string resources, so the checks follow the app's text rather
        // than literals.
        assertEquals(XSBusi.context.getString(msg), got.getString("msg"));
    }

    private void playAd() {
        // idle runs what is pending now, such as the ad start; idleFor then advances the looper
        // clock by the ad's play time so that its completion fires.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(XSAdSdk.PLAY_MS));
    }

    @Test
    public void everyCombineRateMergesOfferAPacket() {
        events.clear();
        // The returns 2, 1, 0 give an offer every three merges. The count reaches 0 on the third
        // call, and only then is "redpacket_config" sent; the fourth call starts again at 2.
        assertEquals(2, service().syntheticCheck());
        assertEquals(1, service().syntheticCheck());
        assertFalse(sent("redpacket_config"));
        assertEquals(0, service().syntheticCheck());
        JSONObject config = awaitEvent("redpacket_config").getJSONObject("config");
        // A merge packet carries times 1, no extra reward and showRedUI.
        assertEquals(1, config.getIntValue("times"));
        assertFalse(config.getBooleanValue("hasExtraRewardv2"));
        assertTrue(config.getBooleanValue("showRedUI"));
        assertEquals(2, service().syntheticCheck());
    }

    @Test
    public void otherSourcesAlwaysAskForARewardVideo() {
        events.clear();
        // Source 2 is expected to offer an extra reward backed by a reward video, not a full
        // video.
        service().getWinRewardConfig(2);
        JSONObject config = awaitEvent("redpacket_config").getJSONObject("config");
        assertTrue(config.getBooleanValue("hasExtraRewardv2"));
        assertFalse(config.getBooleanValue("isFullVideo"));
    }

    @Test
    public void tapClaimsAPacketOnce() {
        String id = offer(1);
        // A plain claim pays 30: the event, the stored balance and the "account" refresh all show
        // "30", and the success count becomes 1. Tapping the same configId again then fails with
        // not_found_red_config, just as an unknown id does, so each packet pays once.
        JSONObject got = tap(id, false);
        assertEquals(0, got.getIntValue("code"));
        assertEquals("30", got.getString("amount"));
        assertEquals("30", XSBusiSdk.getUserAmount());
        assertEquals(1, XSBusiSdk.getSUCCCount());
        assertEquals("30", awaitEvent("account").getString("amount"));
        assertResult(-1, R.string.not_found_red_config, tap(id, false));
        assertResult(-1, R.string.not_found_red_config, tap("unknown", false));
    }

    @Test
    public void tapOnAnExtraRewardPacketPlaysTheAdThenClaimsTheBonus() {
        String id = offer(2);
        events.clear();
        service().handleRedPacketClick(id, false);
        // The ad has started but not finished; a tap now is refused with red_receiving instead of
        // claiming twice.
        awaitEvent("reward_video_play");
        assertResult(-1, R.string.red_receiving, tap(id, false));
        events.clear();
        // Finishing the ad claims with adDone true and pays 90 instead of 30.
        playAd();
        JSONObject got = awaitEvent("redpacket_got");
        assertEquals(0, got.getIntValue("code"));
        assertTrue(got.getBooleanValue("adDone"));
        assertEquals("90", got.getString("amount"));
    }

    @Test
    public void claimWithoutServerFailsAndSlowClaimFallsBack() throws Exception {
        String id = offer(1);
        server.stop();
        assertResult(-1, R.string.network_error_check, tap(id, false));

        // The socket never reads or writes, so the claim's request stays open waiting for an
        // answer.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            init("http://127.0.0.1:" + silent.getLocalPort() + "/");
            events.clear();
            service().handleRedPacketClick(id, false);
            shadowOf(Looper.getMainLooper()).idle();
            // Five seconds of looper time, well short of the 15-second read timeout, are enough
            // for the SDK to report -4 with red_receiving while the request is still open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertResult(-4, R.string.red_receiving, awaitEvent("redpacket_got"));
        }
    }

    @Test
    public void failedAdFreesThePacketForAnotherTryAndARepeatTapWaits() {
        String id = offer(1);
        // While shows fail, the tap answers -3 and a toast asks the user to retry. The packet
        // stays claimable, as the following tap proves by starting an ad.
        XSAdSdk.failShows = true;
        assertEquals(-3, tap(id, true).getIntValue("code"));
        assertEquals("Video playback failed, please try again", ShadowToast.getTextOfLatestToast());
        XSAdSdk.failShows = false;
        // This tap starts an ad that works; the next tap, made while it plays, is refused with
        // red_receiving.
        service().handleRedPacketClick(id, true);
        assertResult(-1, R.string.red_receiving, tap(id, true));
        events.clear();
        // The ad's completion then pays 90.
        playAd();
        assertEquals("90", awaitEvent("redpacket_got").getString("amount"));
    }

    /** The slot that the last bidding chose. */
    private String biddingChoice() {
        // The last analytics entry must be the bidding line: "BIDDING_RESULT " followed by JSON
        // whose ad_type names the winning slot.
        List<String> logged = analytics();
        String last = logged.get(logged.size() - 1);
        assertTrue(last, last.startsWith("BIDDING_RESULT "));
        return JSON.parseObject(last.substring("BIDDING_RESULT ".length())).getString("ad_type");
    }

    private void prices(double... prices) {
        // Prices are set in this fixed order. Sources beyond the given prices are set to 0, so no
        // earlier case's price carries over.
        BiddingSource[] sources = {BiddingSource.fullVideo(), BiddingSource.rewardVideo(), BiddingSource.fullVideo2(),
                BiddingSource.rewardVideo2(), BiddingSource.fullVideo3(), BiddingSource.rewardVideo3()};
        for (int i = 0; i < sources.length; i++) {
            sources[i].setPrice(i < prices.length ? prices[i] : 0);
        }
    }

    @Test
    public void biddingTakesTheHighestPriceAndBreaksTiesInOrder() {
        // Reward-video slots: prices of full, reward, full2, reward2, full3, reward3.
        double[][] rewardPrices = {{1, 1}, {2}, {0, 0, 2, 2}, {0, 0, 0, 2}, {0, 0, 0, 0, 2, 2}, {0, 0, 0, 0, 2}};
        // Expected winner for each price row. For example, {1, 1} ties full_video and reward_video
        // at 1 and expects reward_video, while {2} leaves full_video alone at the top.
        String[] rewardSlots = {"reward_video", "full_video", "full_video2", "reward_video2", "reward_video3", "full_video3"};
        for (int i = 0; i < rewardPrices.length; i++) {
            prices(rewardPrices[i]);
            // Source 2 packets ask for a reward video, so these rows test bidding among
            // reward-video requests.
            service().handleRedPacketClick(offer(2), true);
            assertEquals(rewardSlots[i], biddingChoice());
        }
        // Full-video slots: every packet forced to a full video.
        server.initConfig().put("forceCfgs", JSON.parseArray("[{\"times\":[0,-1],\"rate\":[0]}]"));
        // init reloads the config so that the rule added on the line above takes effect.
        init(server.url());
        // Only the full-slot prices vary here. For example, {2, 0, 2, 0, 1} ties full_video and
        // full_video2 at 2 and expects full_video2, and {3, 0, 1, 0, 3} ties full_video and
        // full_video3 and expects full_video3.
        double[][] fullPrices = {{2, 0, 2, 0, 1}, {1, 0, 3, 0, 3}, {3, 0, 1, 0, 3}, {3, 0, 1, 0, 1}};
        String[] fullSlots = {"full_video2", "full_video2", "full_video3", "full_video"};
        for (int i = 0; i < fullPrices.length; i++) {
            prices(fullPrices[i]);
            service().handleRedPacketClick(offer(1), false);
            // Runs the posted main-looper work before the bidding line is checked; the
            // reward-video rows above don't idle.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(fullSlots[i], biddingChoice());
        }
    }

    @Test
    public void forceRulesTriggerAtTheirRates() {
        // With false, count 3 must give an extra reward. With true, across counts 0 to 12, only 3,
        // 8 and 11 may qualify.
        assertTrue(service().hasExtraReward(3, false));
        List<Integer> hits = new ArrayList<>();
        for (int count = 0; count <= 12; count++) {
            if (service().hasExtraReward(count, true)) {
                hits.add(count);
            }
        }
        assertEquals(Arrays.asList(3, 8, 11), hits);
    }

    @Test
    public void newUserRewardIsGivenOnce() {
        events.clear();
        // The first call pays 200 and sets the balance to "200"; a second call answers -1, so the
        // reward is given only once.
        service().getNewReward();
        JSONObject reward = awaitEvent("new_reward");
        assertEquals(0, reward.getIntValue("code"));
        assertEquals("200", reward.getString("amount"));
        assertEquals("200", XSBusiSdk.getUserAmount());
        events.clear();
        service().getNewReward();
        assertEquals(-1, awaitEvent("new_reward").getIntValue("code"));
    }

    @Test
    public void specialGateReportRefetchesTheWithdrawConfig() {
        events.clear();
        // report2048 sends "synthetic_count" and logs ONBEAR with the balance and red count, both
        // 0 here. The test then waits until WithdrawServiceV5.isExpired turns false and checks the
        // refreshed titleCountConfig.
        service().report2048();
        awaitEvent("synthetic_count");
        assertTrue(analytics().contains("ONBEAR {\"amount\":\"0\",\"red_count\":0}"));
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !WithdrawServiceV5.isExpired;
            }
        });
        assertEquals("5", ServiceLocator.get(WithdrawServiceV5.class).getTitleCountConfig());
    }

    @Test
    public void packetEventsGoToAnalytics() {
        // The logged line is the event name, a space, and JSON whose source, redCount and balance
        // are strings: here "1", "0" and "0", before any claim.
        service().onRedPacketEvent("red_show", 1);
        String logged = analytics().get(analytics().size() - 1);
        assertTrue(logged.startsWith("red_show "));
        JSONObject data = JSON.parseObject(logged.substring("red_show ".length()));
        assertEquals("1", data.getString("source"));
        assertEquals("0", data.getString("redCount"));
        assertEquals("0", data.getString("balance"));
    }
}
