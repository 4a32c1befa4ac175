/*
 * Checks that AnalyticsManager.getInstance returns one connector across calls, and that the
 * connector's measurement service follows DataCollectionDefaultChange events. The fake Subscriber
 * records each subscription as a function. That function wraps a payload in an Event and runs the
 * handler through the executor the manager supplied. The test publishes an event by calling every
 * recorded function.
 */
package analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import eventbus.Event;
import eventbus.EventHandler;
import eventbus.Subscriber;
import events.DataCollectionDefaultChange;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    @Test
    public void oneInstanceFollowsDataCollectionChanges() {
        Context context = RuntimeEnvironment.getApplication();
        List<Consumer<Object>> published = new ArrayList<>();
        Subscriber subscriber = new Subscriber() {
            @SuppressWarnings("unchecked")
            public <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
                published.add(payload -> executor.execute(
                        () -> ((EventHandler<Object>) handler).handle(new Event<>(payload))));
            }
        };
        AnalyticsConnector first = AnalyticsManager.getInstance(
                new FirebaseApp(FirebaseApp.DEFAULT_APP_NAME, false), context, subscriber);
        // The second call names another app and passes another flag, yet gets the first instance
        // back, so later arguments do not create a new connector.
        assertSame(first, AnalyticsManager.getInstance(new FirebaseApp("other", true), context, subscriber));
        measurement.MeasurementSdk sdk = ((AnalyticsManager) first).service;
        assertFalse(sdk.isDataCollectionEnabled());
        // Every recorded subscription receives the change, whatever type it subscribed to. The
        // next assertion relies on the executor having run the handler by the time accept returns.
        published.forEach(p -> p.accept(new DataCollectionDefaultChange(true)));
        assertTrue(sdk.isDataCollectionEnabled());
    }
}
