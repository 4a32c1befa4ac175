// Stand-in for FirebaseApp, which can't be had here: an app's name and its data-collection default.
package com.google.firebase;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private final String name;
    private final boolean dataCollectionDefaultEnabled;

    public FirebaseApp(String name, boolean dataCollectionDefaultEnabled) {
        this.name = name;
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    /** Whether this is the default app. */
    public boolean isDefaultApp() {
        return DEFAULT_APP_NAME.equals(name);
    }

    /** Whether data collection is on by default. */
    public boolean isDataCollectionDefaultEnabled() {
        // Fixed at construction here, while the real FirebaseApp lets it change.
        return dataCollectionDefaultEnabled;
    }
}
