package L;

import io.flutter.embedding.engine.loader.FlutterLoader;

/** Stand-in for the Flutter engine part that holds the engine's loader, which is not served here. */
public final class b_2 {
  public final FlutterLoader b;

  public b_2(final FlutterLoader loader) {
    this.b = loader;
  }
}
