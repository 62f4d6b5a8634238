/*
 * Turns game progress into red-packet rewards. syntheticCheck counts down combines in preferences,
 * and when the count runs out, getWinRewardConfig builds a claimable config, stores it in
 * rewardConfigMap and publishes it as a redpacket_config event. A click goes through
 * handleRedPacketClick, which either posts getRedPacketReward(configId) to the main looper or
 * shows an ad directly; the ad type comes from comparing bidding prices, and the ad callbacks lead
 * to getRedPacketReward(config, adDone), which posts the claim to the server. Every claim outcome
 * leaves through sendRedPacketRewardCallback as a redpacket_got event, which also cancels the
 * 5-second fallback. hasExtraReward reads and writes LAST_FORCE_INFO to decide which packets carry
 * a video bonus.
 */
package com.valrera.android.xsbusi.service;

import base.common.lib.service.event.EventSender;
import base.common.lib.service.util.AmountFormatter;
import base.common.lib.service.prefs.PrefsCounter;
import base.common.lib.service.ServiceLocator;
import base.common.lib.app.ad.ActivityTracker;
import base.common.lib.app.ad.BiddingSource;
import app.reward.toast.RewardToastHelper;
import base.common.lib.app.util.ToastCompat;
import base.common.lib.app.util.Analytics;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.valrera.android.sdk.R;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.gamemodule.RedPacketRewardResult;
import com.valrera.android.xsbusi.module.AdRule;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.module.RedPacketConfigResult;
import com.valrera.android.xsbusi.module.RedPacketConfigV2;
import com.valrera.android.xsbusi.module.RedPacketGetResult;
import com.valrera.android.xsbusi.module.RedPacketRewardConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Tracks red-packet reward configs by configId. Only entries in rewardConfigMap can be claimed.
 * rewardDoingIds holds ids whose ad-backed claim is still in flight, so a second tap cannot start
 * a second ad.
 */
public class RedPacketServiceV3 extends BaseService<RedPacketConfigV2> {
    /**
     * Preference key for the last forced-video trigger, stored as "times_index_totalTimes" by
     * saveLastForce and split on "_" by hasExtraReward.
     */
    private static final String LAST_FORCE_INFO = "LAST_FORCE_INFO";
    /**
     * Filled by getWinRewardConfig; an entry is removed only after a successful claim that
     * returned a non-empty amount and balance, so a failed claim leaves the packet claimable.
     */
    private Map<String, RedPacketRewardConfig> rewardConfigMap = new HashMap<>();
    /**
     * An id is released when the server claim answers (success, error or failure), or in the
     * direct-ad path of handleRedPacketClick when the video fails.
     */
    private Set<String> rewardDoingIds = new HashSet<>();

    /**
     * Main-looper handler used by handleRedPacketClick, so the config lookup and the ad start
     * happen on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Sent if no claim result arrives within 5 seconds of the request. It carries code -4 and a
     * random UUID instead of the packet's configId, so listeners cannot match it to a packet.
     */
    private Runnable redPacketFallbackTask = new Runnable() {
        @Override
        public void run() {
            sendRedPacketRewardCallback(new RedPacketRewardResult(-4, XSBusi.context.getString(R.string.red_receiving),
                    UUID.randomUUID().toString(), false, "0"));
        }
    };
    /**
     * Preference key for the count of successful claims with realSource 1; it feeds times/index of
     * new configs and the force-video rules.
     */
    private static final String KEY_SUC_COUNT = "DT_SUC_COUNT";
    /**
     * Bound to the looper of the constructing thread, and it must be the same handler that posts
     * redPacketFallbackTask, or removeCallbacks would not cancel it.
     */
    private Handler mHandler = new Handler();

    /**
     * Ensures the inherited config field is non-null by substituting a default RedPacketConfigV2.
     */
    public RedPacketServiceV3() {
        if (config == null) {
            config = new RedPacketConfigV2();
        }
    }

    /**
     * Supplies the countdown length that syntheticCheck resets to after each packet.
     */
    private int getCombineRateNew() {
        return XSBusiSdk.getCombineRate();
    }

    /**
     * Returns null when no forced trigger has been recorded yet, which hasExtraReward treats as
     * "no previous group".
     */
    private String getLastForce() {
        return PrefsCounter.getString(LAST_FORCE_INFO, null);
    }

    /**
     * Claim entry for a click that may need an ad: unknown ids fail at once, packets without a
     * video bonus are claimed directly, and the rest show an ad whose callbacks perform the actual
     * claim.
     */
    private void getRedPacketReward(final String configId) {
        final RedPacketRewardConfig rewardConfig = rewardConfigMap.get(configId);
        if (rewardConfig == null) {
            // There is no config to read a source from, so the result reports source 1.
            sendRedPacketRewardCallback(new RedPacketRewardResult(-1, XSBusi.context.getString(R.string.not_found_red_config),
                    configId, false, "0", 1));
            return;
        }
        // Bonus-free packets skip the ad and are not added to rewardDoingIds.
        if (!rewardConfig.hasExtraRewardv2) {
            getRedPacketReward(rewardConfig, false);
            return;
        }
        if (rewardDoingIds.contains(configId)) {
            sendRedPacketRewardCallback(new RedPacketRewardResult(-1, XSBusi.context.getString(R.string.red_receiving),
                    configId, false, "0",rewardConfig.realSource));
            return;
        }
        // Marked before the ad starts so repeated taps hit the branch above until the claim
        // request answers.
        rewardDoingIds.add(configId);
        final AdData adData = new AdData();
        adData.setId("" + rewardConfig.realSource);
        adData.setSource("" + rewardConfig.realSource);

        JSONObject adCpms = new JSONObject();
        double max = 0, max2 = 0, max3 = 0;
        // Forced full-video packets choose only among the three full-video sources. On a tie the
        // order is full_video2, then full_video3, then full_video; with all prices 0, reduce
        // equals max2 and full_video2 is picked.
        if (rewardConfig.isFullVideo) {
            if (XSBusiSdk.bidding()) {
                max = BiddingSource.fullVideo().getPrice();
                max2 = BiddingSource.fullVideo2().getPrice();
                max3 = BiddingSource.fullVideo3().getPrice();

                double reduce = Math.max(Math.max(max, max2), max3);
                if (reduce == max2) {
                    adData.setType("full_video2");
                } else if (reduce == max3) {
                    adData.setType("full_video3");
                } else {
                    adData.setType("full_video");
                }
                // JSONObject.put throws a checked JSONException, so a failure only skips the
                // BIDDING_RESULT log, and the chosen type still stands.
                try {
                    adCpms.put("ad_cpm_max", "" + max);
                    adCpms.put("ad_cpm_kwai", "" + max2);
                    adCpms.put("ad_cpm_bigo", "" + max3);
                    adCpms.put("ad_type", adData.getType());
                    Analytics.log("BIDDING_RESULT", adCpms.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                adData.setType("full_video");
            }
            // Only the full-video branch sets this flag on the AdData.
            adData.setCdIgnor(true);
        } else {
            // Each of the three sources has a full and a reward price. The overall maximum is
            // matched in the order reward_video, full_video, full_video2, reward_video2,
            // reward_video3, then full_video3. For example, fullVideo 1.0, rewardVideo 0.5,
            // fullVideo2 3.0 and rewardVideo2 3.0 give reduce 3.0 and pick full_video2.
            if (XSBusiSdk.bidding()) {
                max = BiddingSource.fullVideo().getPrice();
                double max1 = BiddingSource.rewardVideo().getPrice();

                max2 = BiddingSource.fullVideo2().getPrice();
                double max21 = BiddingSource.rewardVideo2().getPrice();

                max3 = BiddingSource.fullVideo3().getPrice();
                double max31 = BiddingSource.rewardVideo3().getPrice();

                double reduce1 = Math.max(max1, max);
                double reduce2 = Math.max(max21, max2);
                double reduce3 = Math.max(max3, max31);
                double reduce = Math.max(Math.max(reduce1, reduce2), reduce3);
                if (reduce == max1) {
                    adData.setType("reward_video");
                } else if (reduce == max) {
                    adData.setType("full_video");
                } else if (reduce == max2) {
                    adData.setType("full_video2");
                } else if (reduce == max21) {
                    adData.setType("reward_video2");
                } else if (reduce == max31) {
                    adData.setType("reward_video3");
                } else {
                    adData.setType("full_video3");
                }

                try {
                    // Unlike the full-video branch, these are the per-source maxima of the full
                    // and reward prices, not the raw full-video prices.
                    adCpms.put("ad_cpm_max", "" + reduce1);
                    adCpms.put("ad_cpm_kwai", "" + reduce2);
                    adCpms.put("ad_cpm_bigo", "" + reduce3);
                    adCpms.put("ad_type", adData.getType());
                    Analytics.log("BIDDING_RESULT", adCpms.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                adData.setType("reward_video");
            }
        }

        adData.setRedPacket(true);
        XSAdSdk.showAd(adData, new XSAdSdk.AdListener() {
            @Override
            public void onVideoPlay() {
                // The toasts match only the exact types full_video and reward_video, so the
                // numbered variants play without one.
                if (ActivityTracker.currentActivity != null && ActivityTracker.currentActivity.get() != null) {
                    if ("full_video".equals(adData.getType())) {
                        ToastCompat.show(XSBusi.context, ActivityTracker.currentActivity.get().getString(R.string.video_close_five), Toast.LENGTH_SHORT);
                    } else if ("reward_video".equals(adData.getType())) {
                        ToastCompat.show(XSBusi.context, ActivityTracker.currentActivity.get().getString(R.string.video_no_close), Toast.LENGTH_SHORT);
                    }
                }
                EventSender.getInstance().send("reward_video_play", "{}");
                if (XSBusiSdk.isShowToast()) {
                    // new Handler() binds to the looper of the thread delivering onVideoPlay, and
                    // the reward toast appears one second after playback starts.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //播放红包提示任务
                            RewardToastHelper.showRewardToast(rewardConfig.isFullVideo);
                        }
                    }, 1000);
                }
            }

            @Override
            public void onVideoReward() {
                // A finished video claims with adDone true, which the request sends as rewardType
                // 1.
                getRedPacketReward(rewardConfig, true);
            }

            @Override
            public void onVideoFail() {
                if (ActivityTracker.currentActivity != null && ActivityTracker.currentActivity.get() != null) {
                    ToastCompat.show(XSBusi.context, ActivityTracker.currentActivity.get().getString(R.string.video_fail), Toast.LENGTH_LONG);
                }
                // A failed video still claims the base reward (rewardType 0), and that request is
                // what frees the id in rewardDoingIds.
                getRedPacketReward(rewardConfig, false);
            }
        });
    }

    /**
     * 是否强插
     */
    private boolean isFullVideoMode(int currentTimes) {
        // Forced full-video mode holds for the first getFullVideoCount() packets: with a count of
        // 3, packets 1 to 3 are true and packet 4 is false.
        return currentTimes <= XSBusiSdk.getFullVideoCount();
    }

    private void saveLastForce(int times, int index, int totalTimes) {
        // For example, (10, 1, 17) is stored as "10_1_17".
        PrefsCounter.putString(LAST_FORCE_INFO, times + "_" + index + "_" + totalTimes);
    }

    /**
     * Publishes the newcomer reward outcome as a new_reward event. If building the JSON throws, no
     * event is sent.
     */
    private void sendNewRewardAction(int code, String amount) {
        try {
            JSONObject object = new JSONObject();
            object.put("amount", amount);
            object.put("code", code);
            EventSender.getInstance().send("new_reward", object.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Single exit for every claim result. Because it first removes the fallback, any result
     * delivered within 5 seconds keeps the -4 event from firing.
     */
    private void sendRedPacketRewardCallback(RedPacketRewardResult redPacketRewardResult) {
        // Cancels the pending fallback.
        mHandler.removeCallbacks(redPacketFallbackTask);
        EventSender.getInstance().send("redpacket_got", JSON.toJSONString(redPacketRewardResult));
    }

    private void sendWinRedPacketConfigCallback(RedPacketConfigResult redPacketConfigResult) {
        // fastjson serializes the whole result, including the nested RedPacketRewardConfig that
        // clients later pass back by configId.
        EventSender.getInstance().send("redpacket_config", JSON.toJSONString(redPacketConfigResult));
    }

    /**
     * Requests the newcomer draw with no parameters. The balance is credited under source 1007
     * only when both amount and balance are non-empty, yet code 0 is reported on any successful
     * response.
     */
    public void getNewReward() {
        HashMap<String, Object> params = new HashMap<>();
        postRequest("oscard/newer/draw", params, new Callback<RedPacketGetResult>() {
            @Override
            public void onSuccess(String action, RedPacketGetResult data, String extra) {
                if (!TextUtils.isEmpty(data.data.amount) && !TextUtils.isEmpty(data.data.balance)) {
                    ServiceLocator.get(GameDataService.class).onReward(1007, data.data.amount,
                            data.data.balance);
                }
                sendNewRewardAction(0, data.data.amount);
            }

            @Override
            public void onError(String action, String code, String extra) {
                sendNewRewardAction(-1, "0");
            }

            @Override
            public void onFailure(String action, int error, String extra) {
                sendNewRewardAction(-1, "0");
            }
        });
    }

    /**
     * Returns 0 when nothing has been stored.
     */
    public int getSUCCCOUNT() {
        return PrefsCounter.getInt(KEY_SUC_COUNT, 0);
    }

    /**
     * Public and non-final. The claim success path updates it with the level returned by the
     * server.
     */
    public static String KEY_USER_LEVEL = "USER_LEVEL";

    /**
     * Returns the stored level as an int, 0 when unset.
     */
    public int getUserLevelStr() {
        return PrefsCounter.getInt(KEY_USER_LEVEL, 0);
    }

    /**
     * Preference key for the combines left before the next packet; a missing value reads as -1,
     * which means the countdown has not started.
     */
    private static final String KEY_REMAINING_COUNT = "remaining_count";

    /**
     * Builds a new claimable config for each call, registers it under its configId and publishes
     * it. successCount is the ordinal this packet would have if claimed: with a stored count of 4,
     * the rules are checked with 4, full-video mode with 5, and times and index become 5.
     */
    public void getWinRewardConfig(int realSource) {
        int successCount = getSUCCCOUNT() + 1;
        final RedPacketRewardConfig redPacketRewardConfig = new RedPacketRewardConfig();
        redPacketRewardConfig.realSource = realSource;
        redPacketRewardConfig.source = 1001;
        if (realSource == 1) {
            // isOperate is true, so a matching rule records its trigger in LAST_FORCE_INFO as soon
            // as the config is built, whether or not the packet is ever claimed.
            redPacketRewardConfig.hasExtraRewardv2 = hasExtraReward(successCount - 1, true);
            if (redPacketRewardConfig.hasExtraRewardv2) {
                redPacketRewardConfig.isFullVideo = isFullVideoMode(successCount);
            }
            redPacketRewardConfig.times = successCount;
            redPacketRewardConfig.index = successCount;
        } else {
            // Packets from any other source always carry a reward-video bonus, and times and index
            // keep their defaults.
            redPacketRewardConfig.hasExtraRewardv2 = true;
            redPacketRewardConfig.isFullVideo = false;
        }
        if (XSBusiSdk.getOptimizePop()) {
            redPacketRewardConfig.showRedUI = false;
        } else {
            redPacketRewardConfig.showRedUI = true;
        }
        // source is always 1001 here, which is the only source getRedPacketReward(config, adDone)
        // can claim.
        rewardConfigMap.put(redPacketRewardConfig.configId, redPacketRewardConfig);
        sendWinRedPacketConfigCallback(new RedPacketConfigResult(0, "", redPacketRewardConfig));
    }

    /**
     * With withoutAd false, the work moves to the main looper. With withoutAd true, this thread
     * always shows an ad picked by bidding price, ignoring XSBusiSdk.bidding(), hasExtraRewardv2
     * and isFullVideo.
     */
    public void handleRedPacketClick(final String configId, boolean withoutAd) {
        if (!withoutAd) {
            // Posted to the main looper, so the ad flow and rewardDoingIds updates run there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getRedPacketReward(configId);
                }
            });
        } else {
            final RedPacketRewardConfig rewardConfig = rewardConfigMap.get(configId);
            // Unlike getRedPacketReward(configId), an unknown id here sends no result at all.
            if (rewardConfig == null) {
                return;
            }
            if (rewardDoingIds.contains(configId)) {
                sendRedPacketRewardCallback(new RedPacketRewardResult(-1, XSBusi.context.getString(R.string.red_receiving),
                        configId, false, "0", rewardConfig.realSource));
                return;
            }
            rewardDoingIds.add(configId);
            final AdData adData = new AdData();
            adData.setId("" + rewardConfig.realSource);
            adData.setSource("" + rewardConfig.realSource);
            JSONObject adCpms = new JSONObject();
            double max = BiddingSource.fullVideo().getPrice();
            double max1 = BiddingSource.rewardVideo().getPrice();

            double max2 = BiddingSource.fullVideo2().getPrice();
            double max21 = BiddingSource.rewardVideo2().getPrice();

            double max3 = BiddingSource.fullVideo3().getPrice();
            double max31 = BiddingSource.rewardVideo3().getPrice();

            double reduce1 = Math.max(max1, max);
            double reduce2 = Math.max(max21, max2);
            double reduce3 = Math.max(max3, max31);
            double reduce = Math.max(Math.max(reduce1, reduce2), reduce3);
            // Same tie order as in getRedPacketReward: reward_video is checked first, so equal
            // full and reward prices pick the reward video.
            if (reduce == max1) {
                adData.setType("reward_video");
            } else if (reduce == max) {
                adData.setType("full_video");
            } else if (reduce == max2) {
                adData.setType("full_video2");
            } else if (reduce == max21) {
                adData.setType("reward_video2");
            } else if (reduce == max31) {
                adData.setType("reward_video3");
            } else {
                adData.setType("full_video3");
            }

            try {
                adCpms.put("ad_cpm_max", "" + reduce1);
                adCpms.put("ad_cpm_kwai", "" + reduce2);
                adCpms.put("ad_cpm_bigo", "" + reduce3);
                adCpms.put("ad_type", adData.getType());
                Analytics.log("BIDDING_RESULT", adCpms.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            adData.setRedPacket(true);
            XSAdSdk.showAd(adData, new XSAdSdk.AdListener() {
                @Override
                public void onVideoReward() {
                    // The server answer to this claim releases the id in rewardDoingIds.
                    getRedPacketReward(rewardConfig, true);
                }

                @Override
                public void onVideoPlay() {
                    EventSender.getInstance().send("reward_video_play", "{}");
                }

                @Override
                public void onVideoFail() {
                    // A failed video here claims nothing. The id is freed so the packet can be
                    // tapped again, and the caller gets code -3.
                    rewardDoingIds.remove(configId);
                    ToastCompat.show(XSBusi.context, "Video playback failed, please try again", Toast.LENGTH_LONG);
                    sendRedPacketRewardCallback(new RedPacketRewardResult(-3, "", configId, false, "0", rewardConfig.realSource));
                }
            });
        }
    }

    /**
     * 根据强插配置判断本次是否带视频奖励，isOperate 为 true 时记录触发位置
     */
    public boolean hasExtraReward(int sucCount, boolean isOperate) {
        // With no rules configured, no packet ever gets a video bonus.
        List<AdRule> forceCfgs = ServiceLocator.get(InitConfigService.class).getForceCfgs();
        if (forceCfgs == null || forceCfgs.isEmpty()) {
            return false;
        }
        // Rules are tried in list order and the first one that fires returns true. A rule whose
        // range matches but whose step is not yet reached lets later rules be tried.
        for (AdRule forceCfg : forceCfgs) {
            // times[0] and times[1] form an inclusive range, and -1 on either side leaves that
            // side open.
            if ((forceCfg.times[0] == -1 || sucCount >= forceCfg.times[0])
                    && (forceCfg.times[1] == -1 || sucCount <= forceCfg.times[1])) {
                final String lastForce = getLastForce();
                int lastPeriod = -1;
                int lastIndex = -1;
                int lastTotalTime = 0;
                // Without a stored trigger, lastPeriod stays -1. A rule with an open lower bound
                // (times[0] == -1) then takes the same-group branch with index 0 and total 0,
                // firing once sucCount >= rate[0].
                if (!TextUtils.isEmpty(lastForce)) {
                    String[] split = lastForce.split("_");
                    lastPeriod = AmountFormatter.parse(split[0]);
                    lastIndex = AmountFormatter.parse(split[1]);
                    lastTotalTime = AmountFormatter.parse(split[2]);
                }
                // Same group as the last trigger: step to the next entry of rate, cyclically, and
                // fire once rate[index] more packets have passed. With rate {3,5} and "10_0_12"
                // stored, index becomes 1 and it fires at sucCount 17; the next step wraps to 0
                // and fires at 20.
                if (lastPeriod == forceCfg.times[0]) {
                    //命中组
                    lastIndex++;
                    if (lastIndex > forceCfg.rate.length - 1) {
                        lastIndex = 0;
                    }
                    // When isOperate is false the check only answers and leaves LAST_FORCE_INFO
                    // unchanged.
                    if (sucCount >= lastTotalTime + forceCfg.rate[lastIndex]) {
                        if (isOperate) {
                            saveLastForce(forceCfg.times[0], lastIndex, sucCount);
                        }
                        return true;
                    }
                } else {
                    //当前组，轮首
                    if (sucCount >= (forceCfg.times[0] + forceCfg.rate[0] - 1)) {
                        if (isOperate) {
                            saveLastForce(forceCfg.times[0], 0, sucCount);
                        }
                        return true;
                    }

                }
            }
        }
        return false;
    }

    /**
     * Logs the event with the source, the stored success count and the current balance. Any
     * failure while building it is swallowed.
     */
    public void onRedPacketEvent(String eventName, int source) {
        try {
            JSONObject object = new JSONObject();
            object.put("source", source + "");
            object.put("redCount", getSUCCCOUNT() + "");
            object.put("balance", ServiceLocator.get(GameDataService.class).getAmountString());
            Analytics.log(eventName, object.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Reports a special-gate count with an empty body. Only success has effects: a synthetic_count
     * event, an ONBEAR log, and a game-config reload that runs after WithdrawServiceV5.isExpired
     * has been set. Errors and failures are ignored.
     */
    public void report2048() {
        HashMap<String, Object> params = new HashMap<>();
        postRequest("oscard/sp/reportSpecialGateCount", params, new Callback<BaseRespBean>() {
            @Override
            public void onSuccess(String action, BaseRespBean data, String extra) {
                EventSender.getInstance().send("synthetic_count", "{}");
                HashMap<String, Object> paramsResult = new HashMap<>();
                paramsResult.put("amount", XSBusiSdk.getUserAmount());
                paramsResult.put("red_count", XSBusiSdk.getSUCCCount());
                Analytics.log("ONBEAR", new Gson().toJson(paramsResult));
                WithdrawServiceV5.isExpired = true;
                ServiceLocator.get(WithdrawServiceV5.class).getGameConfig("", false);
            }

            @Override
            public void onError(String action, String code, String extra) {

            }

            @Override
            public void onFailure(String action, int error, String extra) {

            }
        });
    }

    /**
     * Called by the claim success path with the packet's times, so the count is set to that value
     * rather than incremented.
     */
    public void setSUCCCount(int i) {
        PrefsCounter.putInt(KEY_SUC_COUNT, i);
    }

    //合成剩余次数检查
    public synchronized int syntheticCheck() {
        // synchronized keeps the read, decrement and write of the stored count from interleaving
        // between callers on this instance.
        int remainingCount = PrefsCounter.getInt(KEY_REMAINING_COUNT, -1);
        // With a rate of 5, the first call stores 4 and later calls give 3, 2, 1, then 0. At 0 the
        // count is reset to 5 and a packet is produced, so one packet comes every 5 calls.
        if (remainingCount == -1) {
            remainingCount = getCombineRateNew() - 1;
        } else {
            remainingCount -= 1;
        }
        if (remainingCount <= 0) {
            //重置，合成次数
            PrefsCounter.putInt(KEY_REMAINING_COUNT, getCombineRateNew());
            //弹出红包
            getWinRewardConfig(1);
        } else {
            PrefsCounter.putInt(KEY_REMAINING_COUNT, remainingCount);
        }
        // Returns the value before any reset, so a call that produced a packet returns 0 or less.
        return remainingCount;
    }

    /**
     * Sends the claim to the server for source 1001; any other source fails at once. The 5-second
     * fallback is posted just before the request and is cancelled by whichever result is sent
     * first.
     */
    private void getRedPacketReward(RedPacketRewardConfig rewardConfig, boolean adDone) {
        HashMap<String, Object> params = new HashMap<>();
        if (rewardConfig.source == 1001) {
            params.put("gateNumber", rewardConfig.times);
            params.put("questionId", rewardConfig.index);
            params.put("rewardType", adDone ? 1 : 0);
            // Posted on mHandler because sendRedPacketRewardCallback removes it from that same
            // handler.
            mHandler.postDelayed(redPacketFallbackTask, 5000);
            postRequest("oscard/gt/single/reward", params, new Callback<RedPacketGetResult>() {
                @Override
                public void onSuccess(String action, RedPacketGetResult data, String extra) {
                    // The in-flight mark is cleared before the amount check, so an empty-amount
                    // reply also lets the packet be tapped again.
                    rewardDoingIds.remove(rewardConfig.configId);
                    if (TextUtils.isEmpty(data.data.amount) || TextUtils.isEmpty(data.data.balance)) {
                        sendRedPacketRewardCallback(new RedPacketRewardResult(-1, XSBusi.context.getString(R.string.network_error_check),
                                rewardConfig.configId, false, "0", rewardConfig.realSource));
                        return;
                    }
                    // Removed only now, so a successful claim cannot be repeated with the same
                    // configId.
                    rewardConfigMap.remove(rewardConfig.configId);
                    if (rewardConfig.realSource == 1) {
                        // Only realSource 1 packets advance the success count and update the
                        // stored user level.
                        setSUCCCount(rewardConfig.times);
                        params.put("amount", data.data.amount);
                        int level = PrefsCounter.getInt(KEY_USER_LEVEL, 0);
                        if (level != data.data.level) {
                            PrefsCounter.putInt(KEY_USER_LEVEL, data.data.level);
                        }
                    }
                    // The balance is credited under source 1001, the account is refreshed, and the
                    // result is reported with code 0, the formatted amount and adDone.
                    ServiceLocator.get(GameDataService.class).onReward(rewardConfig.source, data.data.amount,
                            data.data.balance);
                    XSBusiSdk.refreshAccount();
                    RedPacketRewardResult redPacketRewardResult = new RedPacketRewardResult(0, "",
                            rewardConfig.configId, adDone, AmountFormatter.format(data.data.amount),
                            rewardConfig.realSource);
                    sendRedPacketRewardCallback(redPacketRewardResult);

                    try {
                        // redGot is logged for every successful claim and redGotVideo only when
                        // the ad was completed.
                        Analytics.log("redGot");
                        if (adDone) {
                            Analytics.log("redGotVideo");
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onError(String action, String code, String extra) {
                    rewardDoingIds.remove(rewardConfig.configId);
                    sendRedPacketRewardCallback(new RedPacketRewardResult(-1, XSBusi.context.getString(R.string.network_error_check),
                            rewardConfig.configId, false, "0", rewardConfig.realSource));
                }

                @Override
                public void onFailure(String action, int error, String extra) {
                    rewardDoingIds.remove(rewardConfig.configId);
                    sendRedPacketRewardCallback(new RedPacketRewardResult(-1, XSBusi.context.getString(R.string.network_error_check),
                            rewardConfig.configId, false, "0", rewardConfig.realSource));
                }
            });

        } else {
            // Configs from getWinRewardConfig always use source 1001, so this branch is reached
            // only by configs built some other way.
            sendRedPacketRewardCallback(new RedPacketRewardResult(-1, XSBusi.context.getString(R.string.unsupport_red_package_type),
                    rewardConfig.configId, false, "0", rewardConfig.realSource));
        }
    }

}
