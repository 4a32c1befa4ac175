/*
 * Builds the Room favorites database lazily, once per process, using double-checked locking so
 * that later calls skip the lock.
 */
package app.core;

import android.content.Context;

import androidx.room.Room;

import com.evterel.imagesearch.database.OtarImageDatabase;

/** The app's one favorites database, opened on first use. */
public final class ImageDatabaseHolder {
    private static final String DATABASE_NAME = "otar_image.db";
    /**
     * volatile, so a thread reading outside the lock sees the fully built instance.
     */
    private static volatile OtarImageDatabase database;

    public static OtarImageDatabase getDatabase(Context context) {
        if (database == null) {
            synchronized (ImageDatabaseHolder.class) {
                if (database == null) {
                    // The application context is passed, so the database keeps no reference to the
                    // caller's activity.
                    database = Room.databaseBuilder(context.getApplicationContext(),
                            OtarImageDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return database;
    }
}
