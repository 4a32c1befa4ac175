package loader;

import android.content.Context;

import app.imageloader.ImageRequestBuilder;
import app.imageloader.RequestFactory;

import model.CacheType;

public class ImageLoader {
  private final Context context;

  public ImageLoader(Context context) {
    this.context = context;
  }

  /** A request for a URL or a local path, to be sent with into(). */
  public ImageRequestBuilder request(String id, CacheType cacheType) {
    // Each call builds a new request. The id and cache type are passed straight to RequestFactory.
    return new ImageRequestBuilder(RequestFactory.create(context, id, cacheType));
  }
}
