package app.revenue.events;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import app.ads.sdk.AppContextHolder;

/** Facebook app-event revenue. Keys and event names are the hidden ""; "" below is that key. */
@RunWith(RobolectricTestRunner.class)
public class RevenueLoggerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RevenueLogger logger = RevenueLogger.getInstance();

    @Before
    public void setUp() {
        AppContextHolder.setContext(app);
    }

    private static List<String> messages(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(i -> i.msg)
                .filter(m -> !m.startsWith("newLogger")).collect(Collectors.toList());
    }

    @Test
    public void enableDebugLoggingTurnsOnFacebookAppEventLogs() {
        logger.enableDebugLogging();
        assertEquals(List.of("setIsDebugEnabled true", "addLoggingBehavior APP_EVENTS"), messages("FacebookSdk"));
    }

    // Not a debug build: the revenue goes out once (usd * 7.85), then the 24/48/72 h tallies stop at
    // RevenueLogger:55 (the reset time shares the "" preference with the float tally: ClassCastException, caught).
    @Test
    public void revenueJsonIsLoggedAsAnAppEventWithItsValue() {
        logger.logRevenueJson("{\"\":2.0}");
        assertEquals(List.of("logEvent  valueToSum=" + (double) (2.0f * 7.85f) + " {=1}"), messages("AppEventsLogger"));
    }

    @Test
    public void purchaseAmountAndParamEventsReachTheAppEventsLogger() {
        logger.logPurchaseAmount(9.99, "USD", "sku_1");
        logger.logEventWithParams("shop_open", "{\"s\":\"x\",\"i\":3,\"l\":12345678901}");
        logger.logEventWithParams("shop_close", "{}");
        assertEquals(List.of("logEvent  valueToSum=9.99 {=sku_1}", "logEvent shop_open {i=3, s=x}",
                "logEvent shop_close {}"), messages("AppEventsLogger"));
    }
}
