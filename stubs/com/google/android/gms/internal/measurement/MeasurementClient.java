// Stand-in for the Play services measurement client, which can't be had here: one client per
// process, holding the data-collection flag it was made with.
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

import measurement.MeasurementSdk;

public final class MeasurementClient {
    private static MeasurementClient instance;
    private final MeasurementSdk sdk;

    private MeasurementClient(Bundle params) {
        sdk = new MeasurementSdk(params == null
                || params.getBoolean("dataCollectionDefaultEnabled", true));
    }

    /** The process's client, made on the first call from the given parameters. */
    public static synchronized MeasurementClient getInstance(Context context, String origin, String appId,
            String appInstanceId, Bundle params) {
        if (instance == null) {
            instance = new MeasurementClient(params);
        }
        return instance;
    }

    /** The client's public interface. */
    public MeasurementSdk getSdk() {
        return sdk;
    }
}
