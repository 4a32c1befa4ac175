package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.f_2;
import com.google.android.gms.internal.measurement.w2_2;

import java.util.concurrent.ConcurrentHashMap;

import eventbus.Subscriber;

public class AnalyticsManager implements AnalyticsConnector {

    /**
     * Volatile so that the unlocked first check sees a fully built instance.
     */
    private static volatile AnalyticsConnector instance;
    final measurement.MeasurementSdk service;

    AnalyticsManager(measurement.MeasurementSdk s) {
        f_2.h(s);
        this.service = s;
        new ConcurrentHashMap<>();
    }

    public static AnalyticsConnector getInstance(
            com.google.firebase.a_2 app, Context context, Subscriber analyticsConnectorHandle) {
        f_2.h(app);
        f_2.h(context);
        f_2.h(analyticsConnectorHandle);
        f_2.h(context.getApplicationContext());
        // Double-checked locking: only the first caller builds the instance, and later calls skip
        // the lock.
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);

                    if (app.r()) {
                        // This is registered before instance is assigned.
                        analyticsConnectorHandle.subscribe(
                                events.DataCollectionDefaultChange.class,
                                Runnable::run,
                                event -> {
                                    boolean dataCollectionDefaultEnabled =
                                            ((events.DataCollectionDefaultChange) event.getPayload()).enabled;
                                    // Takes the same lock that guards creation, so a call from
                                    // another thread waits until instance is set.
                                    synchronized (AnalyticsManager.class) {
                                        ((AnalyticsManager) f_2.h(instance))
                                                .service.setDataCollectionEnabled(dataCollectionDefaultEnabled);
                                    }
                                });
                        // The flag is stored only when r() holds; otherwise the bundle stays
                        // empty.
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.q());
                    }
                    instance =
                            new AnalyticsManager(w2_2.t(context, null, null, null, bundle).u());
                }
            }
        }
        return instance;
    }
}
