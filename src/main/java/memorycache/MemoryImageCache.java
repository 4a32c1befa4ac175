package memorycache;

import android.graphics.Bitmap;
import android.util.LruCache;

import model.CacheType;

/**
 * Decoded bitmaps by file path and cache type, bounded to an eighth of the heap; the least
 * recently used go first.
 */
public class MemoryImageCache {
  private final LruCache<String, Bitmap> cache;

  public MemoryImageCache() {
    // The limit is in KB. For example, a 256 MB heap gives 262144 / 8 = 32768 KB.
    int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
    cache =
        new LruCache<String, Bitmap>(maxKb) {
          @Override
          protected int sizeOf(String key, Bitmap bitmap) {
            // This counts in KB to match the limit, so a bitmap under 1 KB counts as 0.
            return bitmap.getByteCount() / 1024;
          }
        };
  }

  private static String key(String path, CacheType type) {
    // The type comes first, so one path under two types makes two separate entries.
    return type + ":" + path;
  }

  /** Null for a null path (a URL not downloaded yet) or a miss. */
  public Bitmap get(String path, CacheType type) {
    return path == null ? null : cache.get(key(path, type));
  }

  public void put(String path, CacheType type, Bitmap bitmap) {
    if (path != null && bitmap != null) {
      cache.put(key(path, type), bitmap);
    }
  }
}
