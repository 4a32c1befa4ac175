package actions;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import fileio.FileCopier;

/** Saves copies of images into the shared pictures folder. */
public class BackgroundWorker {
    public BackgroundWorker(Context context) {
    }

    /** Copies the file at sourcePath to the pictures folder as name; the copy, or null on failure. */
    public File save(String name, String sourcePath) {
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            File target = new File(dir, name);
            // Both checks are needed because mkdirs() gives false for a folder that already
            // exists.
            FileCopier.copy(new File(sourcePath), target);
            return target;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
