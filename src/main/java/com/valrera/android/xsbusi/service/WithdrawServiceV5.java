/*
 * Loads a withdrawal configuration from the "oscard/unitExplain/v1" action and submits withdrawal
 * requests to "overs/withdraw". getGameConfig either reuses the cached config or starts a fetch,
 * and the base-class hooks onUpdateConfigSuccess and onUpdateConfigFailOver finish that fetch by
 * publishing a "withdraw_config" event. withdraw checks the chosen item against the cached config
 * and the game balance, then posts the request. Once past its in-progress guard, each outcome goes
 * through sendWithdrawResult, which either refreshes the config (up to three attempts, 3 seconds
 * apart) or calls onWithdrawComplete directly; onWithdrawComplete clears the volatile
 * withdrawDoing/withdrawTTL pair that blocks overlapping withdrawals.
 */
package com.valrera.android.xsbusi.service;

import base.common.lib.service.event.EventSender;
import base.common.lib.service.util.AmountFormatter;
import base.common.lib.service.prefs.PrefsCounter;
import base.common.lib.app.util.ToastCompat;
import base.common.lib.app.util.StatsHelper;
import base.common.lib.app.util.Analytics;
import base.common.lib.service.ServiceLocator;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.valrera.android.sdk.R;
import com.valrera.android.sdk.utils.IDT;
import com.valrera.android.sdk.utils.UtilsHelper;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.gamemodule.WithdrawResult;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.module.WithdrawBeanV3;
import com.valrera.android.xsbusi.module.WithdrawConfigV3;
import com.valrera.android.xsbusi.module.WithdrawItemV3;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class WithdrawServiceV5 extends BaseService<WithdrawConfigV3> {

    /**
     * Result codes carried in WithdrawResult; 1008 is never sent as a result and is only logged
     * when a stale in-progress withdrawal is overridden.
     */
    private static final int CODE_WITHDRAW_SUCCESS = 0;
    private static final int CODE_ITEM_ERROR = 1002;
    private static final int CODE_WITHDRAW_ERROR = 1006;
    private static final int CODE_ITEM_HASDRAW_ERROR = 1003;
    private static final int CODE_ITEM_NOTENOUGH_ERROR = 1005;
    private static final int CODE_WITHDRAW_TIMEOUT_ERROR = 1008;
    /**
     * Handler() binds to the Looper of the thread that constructs the service, so the posted
     * toasts and delayed retries run on that thread.
     */
    Handler mHandler = new Handler();
    /**
     * callBack and type are stored by the latest getGameConfig call so that the asynchronous
     * config completion knows whether to emit the event and which type to stamp on it.
     */
    private boolean callBack = false;
    private String type = "";

    /**
     * Server error codes that onError compares against to pick a specific failure toast.
     */
    private static final String RESPCODE_HASDRAW = "100018";
    private static final String RESPCODE_WAIT_WITHDRAW = "100019";

    @Override
    public String getRequestAction() {
        return "oscard/unitExplain/v1";
    }

    /**
     * Set while a config fetch is in flight, so repeated getGameConfig calls do not start a second
     * fetch.
     */
    private volatile boolean getConfigDoing;
    /**
     * This flag is static, so every instance shares it; it starts true so the first getGameConfig
     * call fetches, and in this class only onUpdateConfigSuccess clears it.
     */
    public static volatile boolean isExpired = true;
    private volatile boolean withdrawDoing;
    /**
     * Holds the SystemClock.elapsedRealtime value from when the current withdrawal started;
     * withdraw treats a running withdrawal older than 90 seconds as stale.
     */
    private volatile long withdrawTTL;

    /**
     * Returns a fallback balance threshold keyed by the stored country id; an empty or unlisted id
     * keeps the default of 750000, while for example "13" gives 5000.
     */
    public static int getControlLocal() {
        int controlLocal = 750000;

        String country = PrefsCounter.getString("QUIZ_COUNTRY","");
        if (!TextUtils.isEmpty(country) && country.equals("2")) {
            controlLocal = 500;
        } else if (!TextUtils.isEmpty(country) && country.equals("13")) {
            controlLocal = 5000;
        } else if (!TextUtils.isEmpty(country) && country.equals("22")) {
            controlLocal = 5000;
        } else if (!TextUtils.isEmpty(country) && country.equals("16")) {
            controlLocal = 1700000;
        } else if (!TextUtils.isEmpty(country) && country.equals("4")) {
            controlLocal = 1500;
        } else if (!TextUtils.isEmpty(country) && country.equals("17")) {
            controlLocal = 32000;
        } else if (!TextUtils.isEmpty(country) && country.equals("6")) {
            controlLocal = 500;
        } else if (!TextUtils.isEmpty(country) && country.equals("12")) {
            controlLocal = 5000;
        } else if (!TextUtils.isEmpty(country) && country.equals("11")) {
            controlLocal = 1000;
        } else if (!TextUtils.isEmpty(country) && country.equals("10")) {
            controlLocal = 500;
        } else if (!TextUtils.isEmpty(country) && country.equals("24")) {
            controlLocal = 6000;
        } else if (!TextUtils.isEmpty(country) && country.equals("25")) {
            controlLocal = 100000;
        } else if (!TextUtils.isEmpty(country) && country.equals("20")) {
            controlLocal = 300000;
        } else if (!TextUtils.isEmpty(country) && country.equals("23")) {
            controlLocal = 2000;
        }  else if (!TextUtils.isEmpty(country) && country.equals("19")) {
            controlLocal = 14000;
        }  else if (!TextUtils.isEmpty(country) && country.equals("21")) {
            controlLocal = 50000;
        } else if (!TextUtils.isEmpty(country) && country.equals("18")) {
            controlLocal = 1000;
        }
        else if (!TextUtils.isEmpty(country) && country.equals("26")) {
            controlLocal = 500;
        }
        return controlLocal;
    }

    /**
     * Linear search of the cached items; returns the first item with a matching id, or null when
     * the config chain is incomplete, the list is empty or no id matches.
     */
    private WithdrawItemV3 getWithdrawItemById(int id) {
        if (config != null && config.data != null && config.data.dfdrExplainV2 != null &&
                config.data.dfdrExplainV2.withdrawConfigs != null &&
                config.data.dfdrExplainV2.withdrawConfigs.size() > 0) {
            for (WithdrawItemV3 item : config.data.dfdrExplainV2.withdrawConfigs) {
                if (item.id == id) {
                    return item;
                }
            }
        }
        return null;
    }

    private boolean hasTimeLimit(WithdrawItemV3 item) {
        // Items of type 1 are the ones withdraw checks for an exhausted residue and the ones
        // getControl skips when looking for a threshold.
        return item.type == 1;
    }

    private WithdrawItemV3 withdrawItem;

    /**
     * Resets the in-progress state first, so a new withdraw is allowed even when the result is an
     * error. Only code "0" fires the "withdraw" event and the analytics line. The comma-to-dot
     * replace keeps that number parseable when the default locale uses a decimal comma.
     */
    final void onWithdrawComplete(WithdrawResult result) {
        withdrawDoing = false;
        withdrawTTL = 0;
        withdrawItem = null;
        if (result.code.equals("0")) {
            EventSender.getInstance().send("withdraw", "{}");

            Analytics.log(
                    "JB_WITHDRAW:" + new DecimalFormat("0.00000000").format(XSBusiSdk.getUsToYnRate() * 75)
                            .replace(",", ".")
            );
        }
    }

    private void sendWithdrawResult(WithdrawResult result) {
        // A refresh reloads the config first so the cached items (for example residue) match the
        // server, and onWithdrawComplete runs only after that refresh ends.
        if (result.refresh) {
            refreshWithdrawConfig(result, 3);
        } else {
            onWithdrawComplete(result);
        }
    }

    /**
     * maxRetryCount counts the total attempts: with 3, at most three requests are made, 3 seconds
     * apart, and after the last failure the result completes anyway with the old config.
     */
    final void refreshWithdrawConfig(final WithdrawResult result, final int maxRetryCount) {
        postRequest(getRequestAction(), getRequestParams(), new Callback<WithdrawConfigV3>() {
            void retry() {
                if (maxRetryCount > 1) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshWithdrawConfig(result, maxRetryCount - 1);
                        }
                    }, 3 * 1000L);
                    return;
                }
                onWithdrawComplete(result);
            }

            @Override
            public void onSuccess(String actionTag, WithdrawConfigV3 withdrawConfig, String extra) {
                // Replaces the cached config as a whole; isExpired is not touched here.
                config = withdrawConfig;
                onWithdrawComplete(result);
            }

            @Override
            public void onFailure(String actionTag, int errorCode, String msg) {
                retry();
            }

            @Override
            public void onError(String actionTag, String errorCode, String msg) {
                retry();
            }
        });
    }

    /**
     * Returns the balance of the first non-type-1 item, in list order, that exceeds the user
     * amount, otherwise getControlLocal. Example: balances "100" and "500" with an amount of 300
     * give 500, because 300 < 100 fails and 300 < 500 holds. Any parse error is swallowed and also
     * falls back to getControlLocal, for instance "12.5" parsed with Integer.parseInt for a
     * country not in the float list.
     */
    public int getControl() {
        int gameControl = 0;
        try {
            String country = PrefsCounter.getString("QUIZ_COUNTRY","");
            // these countries may hold fractional amounts
            float userAmount = "2".equals(country) || "10".equals(country)|| "6".equals(country)|| "26".equals(country) ?
                                        Float.parseFloat(XSBusiSdk.getUserAmount()) :
                             Integer.parseInt(XSBusiSdk.getUserAmount());
            if (config != null && config.data != null && config.data.dfdrExplainV2 != null &&
                    config.data.dfdrExplainV2.withdrawConfigs != null &&
                    config.data.dfdrExplainV2.withdrawConfigs.size() > 0) {
                for (int i = 0; i < config.data.dfdrExplainV2.withdrawConfigs.size(); i++) {
                    if (config.data.dfdrExplainV2.withdrawConfigs.get(i).type != 1) {
                        // gameControl is overwritten on each candidate but returned only on a hit;
                        // when the loop ends without one, the local fallback is used, not the last
                        // balance.
                        gameControl = Integer.parseInt(config.data.dfdrExplainV2.withdrawConfigs.get(i).balance);
                        if (userAmount < gameControl) {
                            return gameControl;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return getControlLocal();
    }


    public void getGameConfig(String type, boolean callBack) {
        this.type = type;
        this.callBack = callBack;

        // A call made while a fetch is running only updates type and callBack, so the latest
        // caller's values apply when that fetch completes.
        if (isExpired()) {
            if (!getConfigDoing) {
                getConfigDoing = true;
                checkConfigUpdate();
            }
        } else {
            getConfigDoing = false;
            // Stamps the caller's type onto the cached data before it is serialized, so listeners
            // can tell which request the payload answers.
            config.data.type = type;
            if (this.callBack) {
                EventSender.getInstance().send("withdraw_config",
                        JSON.toJSONString(config.data));
            }
        }
    }

    /**
     * The default "5" is kept only when the config chain throws; if titleCountConfig itself is
     * null, null is returned.
     */
    public String getTitleCountConfig() {
        String titleCount = "5";
        try{
            titleCount =  config.data.dfdrExplainV2.titleCountConfig;
        }catch (Exception e){
            e.printStackTrace();
        }
        return titleCount;
    }

    /**
     * Looks only at the first item: true when the user amount is strictly above its balance and
     * its residue is non-zero.
     */
    public boolean hasWithdraw() {
        if (config != null && config.data != null && config.data.dfdrExplainV2 != null &&
                config.data.dfdrExplainV2.withdrawConfigs != null &&
                config.data.dfdrExplainV2.withdrawConfigs.size() > 0) {
            WithdrawItemV3 item = config.data.dfdrExplainV2.withdrawConfigs.get(0);
            if (item != null && Double.parseDouble(XSBusiSdk.getUserAmount()) > Double.parseDouble(item.balance)) {
                if (item.residue == 0) {
                    return false;
                }
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public boolean isExpired() {
        return isExpired;
    }

    @Override
    public void onUpdateConfigFailOver() {
        super.onUpdateConfigFailOver();
        getConfigDoing = false;
        if (callBack) {
            EventSender.getInstance().send("withdraw_config", "{}");
            callBack = false;
        }
    }

    @Override
    public void onUpdateConfigSuccess() {
        // Marking the config as fresh lets later getGameConfig calls answer from the cache without
        // a request.
        super.onUpdateConfigSuccess();
        isExpired = false;
        getConfigDoing = false;
        if (callBack) {
            config.data.type = type;
            EventSender.getInstance().send("withdraw_config",
                    JSON.toJSONString(config.data));
            callBack = false;
        }
    }

    /**
     * Wraps a request error in code 1006; refresh decides whether the config is reloaded before
     * completion.
     */
    public void onWithdrawReuqestError(final String errorMsg, final boolean refresh) {
        sendWithdrawResult(new WithdrawResult(CODE_WITHDRAW_ERROR, errorMsg, refresh));
    }

    public void withdraw(final int itemId, String upi, String accountno, String name) {
        // While a withdrawal under 90 seconds old is running, the user only gets a toast; no
        // result is sent, and the running request's state is left untouched.
        if (withdrawDoing && SystemClock.elapsedRealtime() - withdrawTTL < 90 * 1000L) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastCompat.show(
                            XSBusi.context,
                            XSBusi.context.getString(R.string.get_moneying),
                            Toast.LENGTH_SHORT
                    );
                }
            });
            return;
        }
        // Reaching here with withdrawDoing still set means the earlier withdrawal is older than 90
        // seconds, so it is logged as timed out and replaced.
        if (withdrawDoing) {
            Analytics.log("ERROR_WITHDRAW_" + CODE_WITHDRAW_TIMEOUT_ERROR);
        }
        withdrawDoing = true;
        withdrawTTL = SystemClock.elapsedRealtime();

        withdrawItem = null;
        withdrawItem = getWithdrawItemById(itemId);
        if (withdrawItem == null) {
            sendWithdrawResult(new WithdrawResult(CODE_ITEM_ERROR,
                    XSBusi.context.getString(R.string.withdraw_error), true));
            Analytics.log("ERROR_WITHDRAW_" + CODE_ITEM_ERROR);
            return;
        }
        // A type-1 item whose residue is 0 is refused; daysUp == 1 selects the come-tomorrow
        // message, any other value the already-claimed one, and refresh true reloads the counts.
        if (hasTimeLimit(withdrawItem) && withdrawItem.residue == 0) {
            if (withdrawItem.daysUp == 1) {
                sendWithdrawResult(new WithdrawResult(CODE_ITEM_HASDRAW_ERROR,
                        XSBusi.context.getString(R.string.come_tomorrow), true));
            } else {
                sendWithdrawResult(new WithdrawResult(CODE_ITEM_HASDRAW_ERROR,
                        XSBusi.context.getString(R.string.has_got_reward), true));
            }
            return;

        }
        // The item's formatted balance is parsed and compared with GameDataService's amount;
        // refresh is false because the config is not the cause.
        if (AmountFormatter.parse(withdrawItem.balance) > ServiceLocator.get(GameDataService.class).getAmount()) {
            sendWithdrawResult(new WithdrawResult(CODE_ITEM_NOTENOUGH_ERROR,
                    XSBusi.context.getString(R.string.rest_not_enouth), false));
            return;
        }
        try {

            // The request body sends the item id as "n" along with device, channel and payout
            // account fields.
            Map<String, Object> params= new HashMap<>();
            params.put("n", itemId);
            params.put("mobileInfo",StatsHelper.mobileInfo());
            params.put("phoneId",UtilsHelper.getAndroidid(XSBusi.context));
            params.put("flag", StatsHelper.flag());
            params.put("targetOrg",upi);
            params.put("withdrawType",1);
            params.put("networkName",IDT.getChannelAttr());
            params.put("types","101");
            params.put("accountNo",accountno);
            params.put("fullName",name);
            postRequest("overs/withdraw", params, new Callback<WithdrawBeanV3>() {
                        @Override
                        public void onSuccess(String actionTag, WithdrawBeanV3 data, String extra) {
                            // Success also refreshes, so item residues reflect the claim before
                            // completion.
                            sendWithdrawResult(new WithdrawResult(CODE_WITHDRAW_SUCCESS,
                                    data.msg + "", true));
                        }

                        @Override
                        public void onFailure(String actionTag, int errorCode, String msg) {
                            // onFailure completes without a refresh, while onError below reloads
                            // the config first.
                            onWithdrawReuqestError(msg + "", false);
                        }

                        @Override
                        public void onError(String actionTag, String errorCode, String msg) {
                            // The result is dispatched before the toast, and the toast text is
                            // chosen from the server error code, with a generic failure message
                            // for any other code.
                            onWithdrawReuqestError(msg + "", true);
                            if(RESPCODE_HASDRAW.equals(errorCode)){
                                ToastCompat.show(XSBusi.context,
                                        XSBusi.context.getString(R.string.withdraw_fail_account_repeat),
                                        Toast.LENGTH_SHORT);
                            }else if(RESPCODE_WAIT_WITHDRAW.equals(errorCode)){
                                ToastCompat.show(XSBusi.context,
                                        XSBusi.context.getString(R.string.withdraw_fail_not_enough),
                                        Toast.LENGTH_SHORT);
                            }else{
                                ToastCompat.show(XSBusi.context,
                                        XSBusi.context.getString(R.string.withdraw_fail),
                                        Toast.LENGTH_SHORT);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            // Any exception while building or posting the request is reported as a generic
            // withdraw error without a config refresh.
            onWithdrawReuqestError(XSBusi.context.getString(R.string.withdraw_error), false);
        }
    }

}
