package ads.debug;

import android.content.Context;

import com.google.android.gms.internal.ads.AdDebugLogging;
import com.google.android.gms.internal.ads.AdsLog;

import java.io.IOException;

/** Task that reads whether the ad id is fake for debug logging and updates the ad debug logging enablement */
final class AdDebugLoggingTask extends BackgroundTask {

  /**
   * Only the application context is checked; this context is used as passed.
   */
  private final Context context;

  AdDebugLoggingTask(Context context) {
    this.context = context;
  }

  @Override
  public final void execute() {
    boolean enabled;
    try {
      // Any of the listed failures falls back to false, so the enablement update below still runs.
      enabled = adid.AdIdClient.isAdIdFakeForDebugLogging(context);
    } catch (IOException | IllegalStateException | services.ServiceUnavailableException | services.ServiceRepairableException e) {
      AdsLog.error("Fail to get isAdIdFakeForDebugLogging", e);
      enabled = false;
    }

    AdDebugLogging.setEnabled(enabled);
    AdsLog.info("Update ad debug logging enablement as " + enabled);
  }
}
