/*
 * Checks the tip toast that RewardToastHelper shows around video ads, on the SDK that SdkTestBase
 * starts against GameServerStub. Each test sets a balance through GameDataService, asks for a tip
 * through showTip and reads the text that Robolectric's ShadowToast captured, or null when no
 * toast was added.
 */
package com.valrera.android.xsbusi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import app.reward.toast.RewardToastHelper;
import base.common.lib.service.ServiceLocator;
import base.common.lib.service.prefs.PrefsCounter;

import com.valrera.android.sdk.R;
import com.valrera.android.xsbusi.XSBusi;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RewardToastTest extends SdkTestBase {

    /** Shows the tip and returns its text, or null when none showed. */
    private String showTip(boolean fullVideo) {
        int before = ShadowToast.shownToastCount();
        RewardToastHelper.showRewardToast(fullVideo);
        // The toast is shown through the main looper, so the looper must be idled before counting.
        // Comparing with the count taken before keeps toasts from earlier calls out.
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowToast.shownToastCount() == before) {
            return null;
        }
        // The tip text is read from the view with id rewardTip inside the toast's custom view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.rewardTip)).getText().toString();
    }

    private void balance(String amount) {
        // Passes 0 and then amount for both string arguments of onReward; the tests use this to
        // put the balance at amount.
        ServiceLocator.get(GameDataService.class).onReward(0, amount, amount);
    }

    @Test
    public void tipTellsHowMuchMoreTheWithdrawalNeeds() {
        balance("200");
        String tip = showTip(false);
        // With a balance of 200, the tip names the 5000 threshold and the 4800 still missing (5000
        // - 200). The full-video tip is the fixed string resource.
        assertTrue(tip, tip.contains("₹ 5000") && tip.contains("4800"));
        assertEquals(XSBusi.context.getString(R.string.reward_toast_fullvideo_content), showTip(true));
    }

    @Test
    public void rewardVideoTipShowsFiveTimesAtMost() {
        // The full-video tip does not use up the reward-video allowance: five reward-video tips
        // still show after it, and the sixth gives null.
        assertTrue(showTip(true) != null);
        for (int i = 0; i < 5; i++) {
            assertTrue(showTip(false) != null);
        }
        assertNull(showTip(false));
    }

    @Test
    public void noTipWithoutAResumedActivityOrForADecimalBalance() {
        activity.pause();
        assertNull(showTip(false));
        // The counter still reads its default of 1, so the skipped tip was not counted.
        assertEquals(1, PrefsCounter.getInt("showRewardVideoTimes", 1));
        activity.resume();
        balance("12.5");
        // A balance with a fraction gives no tip, and REWARDTOAST_ERROR is logged instead.
        assertNull(showTip(false));
        assertTrue(analytics().contains("REWARDTOAST_ERROR"));
    }
}
