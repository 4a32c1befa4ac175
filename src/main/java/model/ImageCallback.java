package model;

/**
 * Callbacks of one image request. Override the ones needed.
 */
public interface ImageCallback {

  /** A download starts; called on the worker thread. */
  default void onLoading() {}

  /** The load finished with the given state; reports it to onLoadStateChanged, then onSuccess. */
  default void onLoadFinished(LoadResult result) {
    // An override that skips super calls neither onLoadStateChanged nor onSuccess.
    onLoadStateChanged(result);
    if (result == LoadResult.SUCCESS) {
      onSuccess();
    }
  }

  default void onLoadStateChanged(LoadResult result) {}

  default void onSuccess() {}
}
