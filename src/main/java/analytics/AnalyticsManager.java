/*
 * Lazily builds one shared analytics connector around the measurement SDK and returns it on every
 * later call. For the default app, the data-collection flag is passed to the measurement client in
 * a bundle. Later DataCollectionDefaultChange events send the new flag to that same SDK.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.MeasurementClient;

import java.util.concurrent.ConcurrentHashMap;

import eventbus.Subscriber;

public class AnalyticsManager implements AnalyticsConnector {

    /**
     * Volatile, so the unlocked first null check sees an instance fully built by another thread.
     */
    private static volatile AnalyticsConnector instance;
    final measurement.MeasurementSdk service;

    AnalyticsManager(measurement.MeasurementSdk s) {
        Preconditions.checkNotNull(s);
        this.service = s;
        new ConcurrentHashMap<>();
    }

    /**
     * The app and handle matter only on the call that creates the instance; later calls return it
     * whatever app is passed.
     */
    public static AnalyticsConnector getInstance(
            com.google.firebase.FirebaseApp app, Context context, Subscriber analyticsConnectorHandle) {
        Preconditions.checkNotNull(app);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(analyticsConnectorHandle);
        Preconditions.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                // The check is repeated under the lock so that two threads passing the outer check
                // build only one instance.
                if (instance == null) {
                    Bundle bundle = new Bundle(1);

                    if (app.isDefaultApp()) {
                        // Runnable::run as the executor runs the handler on whichever thread
                        // publishes the event.
                        analyticsConnectorHandle.subscribe(
                                events.DataCollectionDefaultChange.class,
                                Runnable::run,
                                event -> {
                                    boolean dataCollectionDefaultEnabled =
                                            ((events.DataCollectionDefaultChange) event.getPayload()).enabled;
                                    // The subscription is made before instance is assigned, still
                                    // inside this lock. An event arriving from another thread
                                    // meanwhile blocks here until creation finishes, so
                                    // checkNotNull finds instance set.
                                    synchronized (AnalyticsManager.class) {
                                        ((AnalyticsManager) Preconditions.checkNotNull(instance))
                                                .service.setDataCollectionEnabled(dataCollectionDefaultEnabled);
                                    }
                                });
                        // The flag is stored only for the default app; otherwise the bundle stays
                        // empty.
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
                    }
                    instance =
                            new AnalyticsManager(MeasurementClient.getInstance(context, null, null, null, bundle).getSdk());
                }
            }
        }
        return instance;
    }
}
