package image;

/**
 * A decoded image: a BitmapImage or a GifImage.
 */
public abstract class ImageResult {}
