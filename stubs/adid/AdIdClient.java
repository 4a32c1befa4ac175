// Stand-in for Play services' advertising-id client, which can't be had here: it needs the Play
// services package on the device and answers the ad-id debug flag that was set on it.
package adid;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;

import services.ServiceRepairableException;
import services.ServiceUnavailableException;

public final class AdIdClient {
    private static volatile boolean adIdFakeForDebugLogging;

    /** What the device's ad-id settings hold; set by the test that plays the device. */
    public static void setAdIdFakeForDebugLogging(boolean fake) {
        adIdFakeForDebugLogging = fake;
    }

    /**
     * This stub never throws IOException or ServiceRepairableException, which the Play services
     * client can.
     */
    public static boolean isAdIdFakeForDebugLogging(Context context)
            throws IOException, ServiceUnavailableException, ServiceRepairableException {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new ServiceUnavailableException();
        }
        return adIdFakeForDebugLogging;
    }
}
