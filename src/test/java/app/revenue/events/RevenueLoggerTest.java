/*
 * Checks that RevenueLogger turns debug logging, purchase amounts and events with JSON parameters
 * into calls on the Facebook SDK and its app-events logger. Each test reads what those calls wrote
 * to the Robolectric log under the "FacebookSdk" and "AppEventsLogger" tags. setUp hands the
 * Robolectric application to AppContextHolder before every test.
 */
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

/** Facebook app-event revenue. Its JSON keys and event names are hidden (""); the host's JSON uses its own names. */
@RunWith(RobolectricTestRunner.class)
public class RevenueLoggerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RevenueLogger logger = RevenueLogger.getInstance();

    @Before
    public void setUp() {
        AppContextHolder.setContext(app);
    }

    /**
     * Drops lines starting with "newLogger", which record the creation of an app-events logger
     * rather than an event, so the assertions compare only event lines, in the order they were
     * logged.
     */
    private static List<String> messages(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(i -> i.msg)
                .filter(m -> !m.startsWith("newLogger")).collect(Collectors.toList());
    }

    @Test
    public void enableDebugLoggingTurnsOnFacebookAppEventLogs() {
        logger.enableDebugLogging();
        // Both SDK calls must appear, in this order: the debug flag first, then the APP_EVENTS
        // logging behaviour.
        assertEquals(List.of("setIsDebugEnabled true", "addLoggingBehavior APP_EVENTS"), messages("FacebookSdk"));
    }

    // The host's revenue JSON under its own names: the job gets the app-events logger (RevenueLogger:89), then stops
    // at :94, which reads the amount under a hidden key (JSONException, caught): no event goes out.
    @Test
    public void revenueJsonStopsAtTheHiddenAmountKey() {
        logger.logRevenueJson("{\"revenue\":2.0,\"source\":\"applovin\"}");
        // The list is read unfiltered here, because the logger-creation line, named after the
        // package, is the only proof that the job got that far; no logEvent line follows it.
        assertEquals(List.of("newLogger " + app.getPackageName()), ShadowLog.getLogsForTag("AppEventsLogger").stream()
                .map(i -> i.msg).collect(Collectors.toList()));
    }

    @Test
    public void purchaseAmountAndParamEventsReachTheAppEventsLogger() {
        logger.logPurchaseAmount(9.99, "USD", "sku_1");
        // Worked example: the parameters {"s":"x","i":3,"l":12345678901} reach the log as {i=3,
        // s=x}, so the value of l, too large for an int, is not among the logged parameters.
        logger.logEventWithParams("shop_open", "{\"s\":\"x\",\"i\":3,\"l\":12345678901}");
        logger.logEventWithParams("shop_close", "{}");
        // The purchase line carries the amount as valueToSum=9.99 and sku_1 as a parameter value,
        // and an empty JSON object still sends an event, with no parameters.
        assertEquals(List.of("logEvent  valueToSum=9.99 {=sku_1}", "logEvent shop_open {i=3, s=x}",
                "logEvent shop_close {}"), messages("AppEventsLogger"));
    }
}
