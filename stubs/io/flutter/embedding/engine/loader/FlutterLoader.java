package io.flutter.embedding.engine.loader;

import io.flutter.embedding.engine.FlutterJNI;

/**
 * Stand-in for the Flutter engine's loader, which is not served here. A Flutter build packs the
 * Dart side's assets under flutter_assets/ in the APK's assets; f is the engine's native side.
 */
public final class FlutterLoader {
  public final FlutterJNI f = new FlutterJNI();

  /**
   * The prefix is fixed here; Flutter's loader uses its configured assets folder, flutter_assets
   * by default.
   */
  public String getLookupKeyForAsset(final String asset) {
    return "flutter_assets/" + asset;
  }
}
