// Stand-in for the measurement SDK's public interface, which can't be had here: keeps whether
// data collection is enabled.
package measurement;

public final class MeasurementSdk {
    private volatile boolean dataCollectionEnabled;

    public MeasurementSdk(boolean dataCollectionEnabled) {
        this.dataCollectionEnabled = dataCollectionEnabled;
    }

    public void setDataCollectionEnabled(boolean enabled) {
        dataCollectionEnabled = enabled;
    }

    public boolean isDataCollectionEnabled() {
        return dataCollectionEnabled;
    }
}
