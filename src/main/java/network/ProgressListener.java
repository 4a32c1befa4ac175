package network;

/**
 * Progress of a download: the total byte count (not positive when unknown), then the bytes so far.
 */
public interface ProgressListener {
  void setTotal(long total);

  /**
   * Bytes received so far; compare this with the total only when the total is positive.
   */
  void setPosition(long position);
}
