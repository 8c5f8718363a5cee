package app.window;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.view.WindowInsetsCompat;

/**
 * Reads the window {@link WindowInsets} available to a context.
 */
public final class WindowInsetsReader {

  /**
   * The class holds no state, so one shared instance serves every caller.
   */
  public static final WindowInsetsReader INSTANCE = new WindowInsetsReader();

  /**
   * Returns the {@link WindowInsetsCompat} for the given context via the window metrics API.
   *
   * @param context the context whose system service to query
   * @return the current window insets for that context
   */
  public final WindowInsetsCompat currentWindowInsets(final Context context) {
    // getCurrentWindowMetrics exists from API 30 and reflects the window's current bounds rather
    // than the whole display.
    WindowInsets insets =
        context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets();
    return WindowInsetsCompat.toWindowInsetsCompat(insets);
  }
}
