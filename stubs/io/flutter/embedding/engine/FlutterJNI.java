package io.flutter.embedding.engine;

/**
 * Stand-in for the Flutter engine's native side, which is not served here. It only counts the
 * requests to prefetch the default font manager.
 */
public final class FlutterJNI {
  public int fontManagerPrefetches;

  /**
   * This only counts calls; Flutter's FlutterJNI forwards the request to the native engine.
   */
  public void prefetchDefaultFontManager() {
    fontManagerPrefetches++;
  }
}
