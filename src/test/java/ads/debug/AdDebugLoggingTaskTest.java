/*
 * Checks that AdDebugLoggingTask sets AdDebugLogging from the ad-id client's debug-logging fake
 * flag, and turns logging off when the ad-id call fails. The runs share static state and must stay
 * in order: failure first, then success after the services package is installed, then with the
 * flag off.
 */
package ads.debug;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.google.android.gms.internal.ads.AdDebugLogging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adid.AdIdClient;

@RunWith(RobolectricTestRunner.class)
public class AdDebugLoggingTaskTest {

    @Test
    public void enablementFollowsAdIdFlagAndIsFalseOnFailure() {
        Application app = RuntimeEnvironment.getApplication();
        AdIdClient.setAdIdFakeForDebugLogging(true);
        // Starting from enabled shows that the failing run turns logging off rather than leaving
        // it as it was.
        AdDebugLogging.setEnabled(true);
        new AdDebugLoggingTask(app).execute(); // no Play services: the ad-id call throws
        assertFalse(AdDebugLogging.isEnabled());

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // An installed package with this name in the shadow package manager is what lets the next
        // run get past the ad-id call.
        shadowOf(app.getPackageManager()).installPackage(gms);
        new AdDebugLoggingTask(app).execute();
        assertTrue(AdDebugLogging.isEnabled());
        AdIdClient.setAdIdFakeForDebugLogging(false);
        new AdDebugLoggingTask(app).execute();
        assertFalse(AdDebugLogging.isEnabled());
    }
}
