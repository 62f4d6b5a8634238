/*
 * Checks the SDK's HTTP layer against GameServerStub. It confirms that XSBusi.init filled
 * XSBusiSdk, IDT and InitConfigService from the served init config. It also confirms that
 * BaseService.postRequest sends each kind of answer to one of its three callbacks. post turns
 * whichever callback runs into a string and runs the main looper until it arrives, so the
 * assertions compare plain strings.
 */
package com.valrera.android.xsbusi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import base.common.lib.service.ServiceLocator;

import com.valrera.android.sdk.utils.IDT;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.module.BaseRespBean;

import org.junit.Test;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

public class ServerTest extends SdkTestBase {

    @Test
    public void initLoadsTheConfigFromTheServer() {
        // These values come from the initConfig in the stub's game-server.json, which was loaded
        // during the init that SdkTestBase waited for.
        assertEquals(3, XSBusiSdk.getCombineRate());
        assertEquals(2, XSBusiSdk.getFullVideoCount());
        assertTrue(XSBusiSdk.bidding());
        assertTrue(XSBusiSdk.isShowToast());
        assertFalse(XSBusiSdk.getOptimizePop());
        assertEquals(0.5, XSBusiSdk.getUsToYnRate(), 0);
        assertEquals("13", IDT.getCountry());
        assertEquals(1, ServiceLocator.get(InitConfigService.class).getForceCfgs().get(0).times[0]);
    }

    /** What a request ended in: "success", "error CODE" or "failure CODE". */
    private String post(String action) {
        // The one-element array lets the anonymous callback store its outcome. It stays null until
        // a callback runs, which is the condition that waitFor polls.
        final String[] outcome = new String[1];
        new BaseService<Object>().postRequest(action, new HashMap<String, Object>(), new BaseService.Callback<BaseRespBean>() {
            @Override
            public void onSuccess(String action, BaseRespBean data, String extra) {
                outcome[0] = "success " + data.code;
            }

            @Override
            public void onFailure(String action, int errorCode, String msg) {
                outcome[0] = "failure " + errorCode;
            }

            @Override
            public void onError(String action, String errorCode, String msg) {
                outcome[0] = "error " + errorCode + " " + msg;
            }
        });
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return outcome[0] != null;
            }
        });
        return outcome[0];
    }

    @Test
    public void requestsEndInSuccessErrorOrFailure() {
        // The first draw gets code 0 and reaches onSuccess. The second gets code 1 with "already
        // drawn", so a non-zero code in an HTTP 200 answer reaches onError with the code as a
        // string.
        assertEquals("success 0", post("oscard/newer/draw"));
        assertEquals("error 1 already drawn", post("oscard/newer/draw"));
        // The stub answers an unknown action with HTTP 404, which reaches onFailure with the
        // status as the code.
        assertEquals("failure 404", post("oscard/no/such/action"));
        server.stop();
        // With the server stopped the connection fails, and onFailure gets -1.
        assertEquals("failure -1", post("oscard/newer/draw"));
    }
}
