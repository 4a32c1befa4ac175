package cache;

import java.io.File;

/**
 * Removes cached files and folders.
 */
public class CacheCleaner
{
    /**
     * Deletes a file, or a folder with everything in it. Returns whether it is gone.
     */
    public static boolean delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
                delete(child);
        }
        return file.delete() || !file.exists();
    }
}
