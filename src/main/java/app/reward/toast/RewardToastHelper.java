/*
 * Shows a short, centred reward tip as a custom toast over the activity that is currently tracked.
 * The tip is built and shown on that activity's UI thread. For a full video it shows one fixed
 * string resource. Otherwise it shows a localized HTML line with two highlighted amounts: the
 * remainder the user still needs (bubble minus the user's amount) and the full bubble value. The
 * non-full-video tip is limited by a counter kept in preferences, and any failure on the UI thread
 * is swallowed and reported as a single analytics event.
 */
package app.reward.toast;

import base.common.lib.app.util.Analytics;
import base.common.lib.service.util.AmountFormatter;
import base.common.lib.service.prefs.PrefsCounter;
import base.common.lib.app.ad.ActivityTracker;
import base.common.lib.app.util.ToastCompat;

import android.app.Activity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valrera.android.sdk.R;
import com.valrera.android.sdk.utils.IDT;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.XSBusiSdk;

import java.lang.ref.WeakReference;

public class RewardToastHelper {

    /**
     * fullVideo picks the tip. When it is true, the display counter is neither read nor advanced
     * and no amounts are fetched.
     */
    public static void showRewardToast(boolean fullVideo) {
        WeakReference<Activity> reference = ActivityTracker.currentActivity;
        // Nothing happens when no activity is tracked or its weak reference has already been
        // cleared, so a call made with no live screen is silently dropped.
        if (reference != null && reference.get() != null) {
            final Activity activity = ActivityTracker.currentActivity.get();
            // Inflation, view changes and the toast all run on the UI thread, so this method can
            // be called from any thread.
            activity.runOnUiThread(() -> {
                try {
                    // The counter starts at 1 when unset. Stored values 1 to 5 let the tip show
                    // and advance the counter. For example, a stored 5 shows the tip and writes 6,
                    // and the next call reads 6 and returns.
                    if (!fullVideo) {
                        // The reward video tip is shown at most five times
                        int showRewardVideoTimes = PrefsCounter.getInt("showRewardVideoTimes", 1);
                        if (showRewardVideoTimes > 5) {
                            return;
                        }
                        // The counter is written before the view is built. A later failure in this
                        // block still uses up one of the five showings.
                        PrefsCounter.putInt("showRewardVideoTimes", showRewardVideoTimes + 1);
                    }
                    // The layout is inflated with a null parent because it becomes the toast's own
                    // view rather than part of the activity's hierarchy.
                    View videoTipsView = LayoutInflater.from(activity).inflate(R.layout.ppl_layout_toast_ad_rewardtip, null);
                    TextView rewardTip = videoTipsView.findViewById(R.id.rewardTip);
                    if (fullVideo) {
                        rewardTip.setText(activity.getText(R.string.reward_toast_fullvideo_content));
                    } else {
                        // The amount comes back as text and is parsed in each branch. Most
                        // branches use Integer.parseInt, so a value with a fraction there throws,
                        // is caught below, and no toast is shown.
                        String amount = XSBusiSdk.getUserAmount();
                        String country = IDT.getCountry();
                        // Each branch differs only in language, currency prefix and word order.
                        // With a bubble of 10 and an amount of "3", the first highlighted figure
                        // comes from 10 minus 3 and the second from 10.
                        if ("2".equals(country)) {
                            // Only this branch passes the numeric difference straight to
                            // formatValue. The others turn it into a string for format.
                            rewardTip.setText(Html.fromHtml("Com mais <font color='#FFFC00'>R$ " + AmountFormatter.formatValue(XSBusiSdk.getBubble() - Float.parseFloat(amount)) + "</font> , você pode sacar <br/><font color='#FFFC00'>R$ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble())) + "</font>"));
                        } else if ("22".equals(country)) {
                            // Here and in most later branches the currency sign follows or
                            // precedes the number as that language writes it. In some branches the
                            // full bubble value appears before the remainder.
                            rewardTip.setText(Html.fromHtml("Получить еще <font color='#FFFC00'>" + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(amount))) + " ₽</font> на вывод <br/><font color='#FFFC00'>" + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble())) + " ₽</font>"));
                        } else if ("13".equals(country)) {
                            rewardTip.setText(Html.fromHtml("<font color='#FFFC00'>₹ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble())) + "</font> निकालने के लिए <font color='#FFFC00'>₹ <br/>" + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(amount))) + "</font> और प्राप्त करें "));
                        } else if ("4".equals(country)) {
                            rewardTip.setText(Html.fromHtml("รับอีก <font color='#FFFC00'>฿ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(amount))) + "</font> และถอนออก <br/><font color='#FFFC00'>฿ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble())) + "</font>"));
                        } else if ("17".equals(country)) {
                            rewardTip.setText(Html.fromHtml("<font color='#FFFC00'>〒 " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble())) + "</font> алу үшін тағы <br/><font color='#FFFC00'>〒 " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(amount))) + "</font>алыңыз"));
                        } else if ("16".equals(country)) {
                            rewardTip.setText(Html.fromHtml("Lấy thêm <font color='#FFFC00'>₫ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(amount))) + "</font> rút <br/><font color='#FFFC00'>₫ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble())) + "</font>"));
                        } else if ("19".equals(country)) {
                            rewardTip.setText(Html.fromHtml("Tome otros <font color='#FFFC00'>ARS$ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(amount))) + "</font> para retirar <br/><font color='#FFFC00'>ARS$ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble())) + "</font>"));
                        } else if ("18".equals(country)) {
                            rewardTip.setText(Html.fromHtml("Tome otros <font color='#FFFC00'>Mex$ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(amount))) + "</font> para retirar <br/><font color='#FFFC00'>Mex$ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble())) + "</font>"));
                        } else if ("21".equals(country)) {
                            rewardTip.setText(Html.fromHtml("Tome otros <font color='#FFFC00'>P. " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(amount))) + "</font> para retirar <br/><font color='#FFFC00'>P. " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble())) + "</font>"));
                        } else if ("20".equals(country)) {
                            rewardTip.setText(Html.fromHtml("Tome otros <font color='#FFFC00'>Col$ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(amount))) + "</font> para retirar <br/><font color='#FFFC00'>Col$ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble())) + "</font>"));
                        } else if ("6".equals(country) || "26".equals(country)) {
                            // This branch and the next parse the amount as a float, so fractional
                            // amounts work here, unlike the integer branches.
                            rewardTip.setText(Html.fromHtml("Get another <font color='#FFFC00'>$ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble() - Float.parseFloat(amount))) + "</font> to withdraw <br/><font color='#FFFC00'>$ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble())) + "</font>"));
                        } else if ("10".equals(country)) {
                            rewardTip.setText(Html.fromHtml("Get another <font color='#FFFC00'>£ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble() - Float.parseFloat(amount))) + "</font> to withdraw <br/><font color='#FFFC00'>£ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble())) + "</font>"));
                        } else if ("11".equals(country)) {
                            rewardTip.setText(Html.fromHtml("Get another <font color='#FFFC00'>R. " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(amount))) + "</font> to withdraw <br/><font color='#FFFC00'>R. " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble())) + "</font>"));
                        } else if ("12".equals(country)) {
                            rewardTip.setText(Html.fromHtml("Get another <font color='#FFFC00'>₦ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(amount))) + "</font> to withdraw <br/><font color='#FFFC00'>₦ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble())) + "</font>"));
                        } else if ("23".equals(country)) {
                            rewardTip.setText(Html.fromHtml("<font color='#FFFC00'>₺ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(amount))) + "</font> tane daha al ve <br/><font color='#FFFC00'>₺ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble())) + "</font>'ünü çek"));
                        } else if ("24".equals(country)) {
                            rewardTip.setText(Html.fromHtml("さらに <font color='#FFFC00'>円 " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(amount))) + "</font> 獲得して <br/><font color='#FFFC00'>円 " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble())) + "</font> を引き出す"));
                        } else if ("25".equals(country)) {
                            rewardTip.setText(Html.fromHtml("<font color='#FFFC00'>₩ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(amount))) + "</font>을 더 받고 <br/><font color='#FFFC00'>₩ " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble())) + "</font>을 인출하세요"));
                        } else {
                            // Every country code not listed above ends up here.
                            rewardTip.setText(Html.fromHtml("Dapatkan <font color='#FFFC00'>Rp " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble() - Integer.parseInt(amount))) + "</font> lagi, Anda bisa mendapatkan <br/><font color='#FFFC00'>Rp " + AmountFormatter.format(String.valueOf(XSBusiSdk.getBubble())) + "</font>"));
                        }
                    }

                    // The toast is created from the shared context, while its view was inflated
                    // from the activity.
                    Toast videoTipsToast = new Toast(XSBusi.context);
                    ToastCompat.prepare(videoTipsToast);
                    // The toast is centred with no offset and uses the short duration. setView
                    // makes it a custom-view toast showing the inflated tip.
                    videoTipsToast.setGravity(Gravity.CENTER, 0, 0);
                    videoTipsToast.setDuration(Toast.LENGTH_SHORT);
                    videoTipsToast.setView(videoTipsView);
                    videoTipsToast.show();
                } catch (Throwable e) {
                    // Any Throwable is caught, including parse errors and resource lookups. The
                    // only trace is this event name, so the caller never learns that the tip was
                    // skipped.
                    Analytics.log("REWARDTOAST_ERROR");
                }
            });
        }
    }

}
