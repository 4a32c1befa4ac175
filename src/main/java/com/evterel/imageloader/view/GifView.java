package com.evterel.imageloader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF Movie in a loop, scaled to fit and centred in the view.
 */
public class GifView extends View {
  private Movie movie;
  private long startTime;

  public GifView(Context context) {
    super(context);
  }

  public GifView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** Shows the movie from its start; null clears the view. */
  public void setGifMovie(Movie movie) {
    this.movie = movie;
    // A new movie always starts from its first frame.
    startTime = SystemClock.uptimeMillis();
    invalidate();
  }

  private float scale() {
    // Before layout the width is 0, so the movie is drawn at its own size.
    if (movie == null || movie.width() <= 0 || movie.height() <= 0 || getWidth() == 0) {
      return 1f;
    }
    // Fits the whole movie: a 200x100 movie in a 400x400 view gets scale 2, drawn 400x200.
    return Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
  }

  /** The width the movie is drawn at, 0 without a movie. */
  public int getMovieWidth() {
    return movie == null ? 0 : Math.round(movie.width() * scale());
  }

  /** The height the movie is drawn at, 0 without a movie. */
  public int getMovieHeight() {
    return movie == null ? 0 : Math.round(movie.height() * scale());
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (movie == null) {
      return;
    }
    int duration = movie.duration();
    // The modulo loops playback; a zero duration always shows the first frame.
    movie.setTime(duration > 0 ? (int) ((SystemClock.uptimeMillis() - startTime) % duration) : 0);
    float scale = scale();
    canvas.save();
    // Centres the movie, e.g. (400 - 200) / 2 = 100 px from the top for a 400x200 drawing.
    canvas.translate(
        (getWidth() - getMovieWidth()) / 2f, (getHeight() - getMovieHeight()) / 2f);
    canvas.scale(scale, scale);
    movie.draw(canvas, 0, 0);
    canvas.restore();
    if (duration > 0) {
      // Asks for the next frame only when the movie plays, so a still one is drawn once.
      postInvalidateOnAnimation();
    }
  }
}
