package app.bridge;

import G.v;

import android.graphics.ColorSpace;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.view.View;

import java.util.Locale;

/**
 * Compatibility methods that still need API 26+ calls when minSdk is below 26.
 */
public abstract class MiscApiCompat {

  public static ColorSpace getSRGB() {
    // ColorSpace exists from API 26.
    return ColorSpace.get(ColorSpace.Named.SRGB);
  }

  /**
   * Marks a {@link v} as important for autofill.
   *
   * @param view the view to mark important
   */
  public static void setAutofillImportant(final v view) {
    view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
  }

  public static void abandonFocus(final AudioManager audioManager, final AudioFocusRequest request) {
    // The request must be the same object passed to requestAudioFocus, or the focus held is not
    // released.
    audioManager.abandonAudioFocusRequest(request);
  }

  public static void doNothing() {
    // Intentionally empty.
  }

  public static Locale.LanguageRange createLanguageRange(final String range) {
    // A malformed range throws IllegalArgumentException.
    return new Locale.LanguageRange(range);
  }
}
