package model;

/**
 * The state of an image load. Every state ordered after CANCELLED is a failure.
 */
public enum LoadResult {
  LOADING,
  SUCCESS,
  /**
   * Keep every failure state after this one, since the order is what separates failures from the
   * other states.
   */
  CANCELLED,
  DNS_FAILED,
  NOT_SECURE,
  FILE_NOT_FOUND,
  GENERIC_HTTP_FAILURE,
  GENERIC_IO_FAILURE,
  GENERIC_FAILURE
}
