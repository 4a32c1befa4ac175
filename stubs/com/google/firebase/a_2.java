// Stand-in for FirebaseApp, which can't be had here: an app's name and its data-collection default.
package com.google.firebase;

public class a_2 {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private final String name;
    private final boolean dataCollectionDefaultEnabled;

    public a_2(String name, boolean dataCollectionDefaultEnabled) {
        this.name = name;
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    /** Whether this is the default app. */
    public boolean r() {
        return DEFAULT_APP_NAME.equals(name);
    }

    /** Whether data collection is on by default. */
    public boolean q() {
        return dataCollectionDefaultEnabled;
    }
}
