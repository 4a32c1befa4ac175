// Stand-in for Firebase's DataCollectionDefaultChange event, which can't be had here.
package events;

public final class DataCollectionDefaultChange {
    public final boolean enabled;

    public DataCollectionDefaultChange(boolean enabled) {
        this.enabled = enabled;
    }
}
