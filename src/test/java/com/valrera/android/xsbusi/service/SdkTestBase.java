package com.valrera.android.xsbusi.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import base.common.lib.app.ad.BiddingSource;
import base.common.lib.app.util.Analytics;
import base.common.lib.service.ServiceLocator;
import base.common.lib.service.event.EventSender;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.module.AppConfigV2;
import com.valrera.android.xsbusi.stub.GameServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the game-server stand-in, resumes an activity and calls XSBusi.init as a game does, and
 * records the events that the SDK sends the game. Robolectric keeps static state between tests,
 * so the SDK's singletons are cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected GameServerStub server;
    protected ActivityController<Activity> activity;
    protected final List<String> events = new ArrayList<>();

    @Before
    public void startSdk() throws Exception {
        Field instances = ServiceLocator.class.getDeclaredField("INSTANCES");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
        WithdrawServiceV5.isExpired = true;
        XSAdSdk.failShows = false;
        for (BiddingSource source : new BiddingSource[]{BiddingSource.fullVideo(), BiddingSource.fullVideo2(),
                BiddingSource.fullVideo3(), BiddingSource.rewardVideo(), BiddingSource.rewardVideo2(),
                BiddingSource.rewardVideo3()}) {
            source.setPrice(0);
        }
        EventSender.getInstance().setListener(new EventSender.Listener() {
            @Override
            public void onEvent(String name, String json) {
                events.add(name + " " + json);
            }
        });
        server = new GameServerStub(0);
        init(server.url());
        activity = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** XSBusi.init against url, waiting for the init config when a server answers there. */
    protected void init(String url) {
        final InitConfigService initConfig = ServiceLocator.get(InitConfigService.class);
        final AppConfigV2.Data before = initConfig.getData();
        XSBusi.init(RuntimeEnvironment.getApplication(), url);
        if (url.equals(server.url())) {
            waitFor(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return initConfig.getData() != before;
                }
            });
        }
    }

    /** Runs the main looper until condition holds, for at most 10 s. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            pause(5);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the clock on 40 s, a second at a time with real time between for server answers. */
    protected void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            pause(25);
        }
    }

    /** The JSON of the first recorded event named name, or null. */
    private String find(String name) {
        for (String event : events) {
            if (event.startsWith(name + " ")) {
                return event.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** Waits for the first recorded event named name and returns its JSON. */
    protected JSONObject awaitEvent(final String name) {
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return find(name) != null;
            }
        });
        return JSON.parseObject(find(name));
    }

    protected boolean sent(String name) {
        return find(name) != null;
    }

    /** The analytics events logged so far. */
    protected List<String> analytics() {
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Analytics.TAG)) {
            if (item.type == Log.INFO) {
                logged.add(item.msg);
            }
        }
        return logged;
    }
}
