/*
 * Drives WithdrawServiceV5 against GameServerStub: loading the withdrawal items, choosing the
 * threshold to show, paying out and refusing. Results are read from the events the SDK sends the
 * game, the analytics log and the toasts Robolectric captured. Balances are set through
 * GameDataService.onReward. Each test starts with the config marked expired by SdkTestBase, so the
 * first loadConfig goes to the server.
 */
package com.valrera.android.xsbusi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import base.common.lib.service.ServiceLocator;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valrera.android.sdk.R;
import com.valrera.android.xsbusi.XSBusi;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

public class WithdrawTest extends SdkTestBase {

    private WithdrawServiceV5 service() {
        return ServiceLocator.get(WithdrawServiceV5.class);
    }

    private JSONObject loadConfig(String type) {
        // Clearing events first makes awaitEvent return this load's withdraw_config rather than
        // one sent earlier.
        events.clear();
        service().getGameConfig(type, true);
        return awaitEvent("withdraw_config");
    }

    private void balance(String amount) {
        ServiceLocator.get(GameDataService.class).onReward(0, amount, amount);
    }

    private void withdraw(int itemId) {
        // The account, code and name are fixed; only the item id varies between calls.
        service().withdraw(itemId, "upi@bank", "1234", "A User");
    }

    private void waitForToast(int text) {
        final String message = XSBusi.context.getString(text);
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // showedToast matches any toast shown so far with this text, not only the latest
                // one.
                return ShadowToast.showedToast(message);
            }
        });
    }

    @Test
    public void configIsLoadedOnceUntilExpired() {
        // The first load asks the server, which lists three items.
        JSONObject data = loadConfig("1");
        assertEquals("1", data.getString("type"));
        assertEquals(3, data.getJSONObject("dfdrExplainV2").getJSONArray("withdrawConfigs").size());
        server.stop();
        // Even with the server stopped, a second load answers with the new type, so the loaded
        // items are reused while the config is not expired.
        assertEquals("2", loadConfig("2").getString("type"));
        WithdrawServiceV5.isExpired = true;
        // Once isExpired is set again, the load goes to the stopped server, and the event carries
        // an empty object.
        assertTrue(loadConfig("3").isEmpty());
    }

    @Test
    public void thresholdIsTheFirstUnlimitedItemAboveTheBalance() {
        // Before any config is loaded, the threshold is 5000.
        assertEquals(5000, service().getControl());
        loadConfig("");
        // With items loaded, the threshold follows the balance: the starting balance gives 500,
        // 600 gives 3000, and 6000 gives 5000 again.
        assertEquals(500, service().getControl());
        balance("600");
        assertEquals(3000, service().getControl());
        assertTrue(service().hasWithdraw());
        balance("6000");
        assertEquals(5000, service().getControl());
        balance("100");
        assertFalse(service().hasWithdraw());
        // titleCountConfig is handed back as the string the server lists.
        assertEquals("5", service().getTitleCountConfig());
    }

    @Test
    public void withdrawPaysOutAndReloadsTheItems() {
        // Claiming the new-user reward adds its amount to the server's balance before the items
        // are loaded, so an item is payable.
        ServiceLocator.get(RedPacketServiceV3.class).getNewReward();
        awaitEvent("new_reward");
        loadConfig("");
        assertTrue(service().hasWithdraw());
        events.clear();
        withdraw(1);
        awaitEvent("withdraw");
        // The paid withdrawal logs JB_WITHDRAW with a value to eight decimal places. Afterwards
        // nothing is left to withdraw.
        assertTrue(analytics().contains("JB_WITHDRAW:37.50000000"));
        assertFalse(service().hasWithdraw());

        // Refused here, each with no request; every refusal frees the next call.
        events.clear();
        withdraw(1);
        // settle moves the clock on 40 s, so delayed work from this refusal runs before the next
        // call.
        settle();
        withdraw(99);
        assertTrue(analytics().contains("ERROR_WITHDRAW_1002"));
        settle();
        balance("0");
        withdraw(2);
        settle();
        // Item 1 again, the unknown id 99 and item 2 at a zero balance are all refused with no
        // withdraw event and no toast; only id 99 leaves ERROR_WITHDRAW_1002 in the log.
        assertFalse(sent("withdraw"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void refusedWithdrawalsShowTheirToasts() throws IOException {
        loadConfig("");
        final int[] code = new int[1];
        // This second server answers every path with HTTP 200, code[0] and the message "refused",
        // so each withdrawal gets the code the loop sets.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = ("{\"code\":" + code[0] + ",\"msg\":\"refused\"}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        refusing.start();
        try {
            // init does not wait for a config here, since this url is not the stub's.
            init("http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
            balance("10000");
            // Code 100018 is paired with the account-repeat toast, 100019 with the not-enough
            // toast, and 7 with the general failure toast.
            int[] codes = {100018, 100019, 7};
            int[] toasts = {R.string.withdraw_fail_account_repeat, R.string.withdraw_fail_not_enough, R.string.withdraw_fail};
            for (int i = 0; i < codes.length; i++) {
                code[0] = codes[i];
                withdraw(2);
                waitForToast(toasts[i]);
                // Settling between attempts lets the previous request finish before the next
                // withdraw starts.
                settle();
            }
            withdraw(2);
            withdraw(2);
            // The second call arrives while the first is still pending and shows get_moneying
            // instead.
            waitForToast(R.string.get_moneying);
            assertFalse(sent("withdraw"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            refusing.stop(0);
        }
    }
}
