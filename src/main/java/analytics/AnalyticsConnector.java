package analytics;

/** The app's handle on the analytics service; AnalyticsManager.getInstance gives the one instance. */
public interface AnalyticsConnector {
}
