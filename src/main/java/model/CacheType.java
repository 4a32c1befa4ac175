package model;

/**
 * The size class an image is cached under: the memory cache keeps one bitmap per path and type.
 */
public enum CacheType {
  /**
   * The constant's name becomes part of the memory cache key, as in ORIG_TEMP:/path.
   */
  ORIG_TEMP,
  THUMB_TEMP
}
