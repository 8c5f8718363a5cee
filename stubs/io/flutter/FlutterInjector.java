package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

/** Stand-in for the Flutter engine's injector, which is not served here: it hands out the one loader. */
public final class FlutterInjector {
  private static final FlutterInjector INSTANCE = new FlutterInjector();
  private final FlutterLoader loader = new FlutterLoader();

  /**
   * The instance is fixed here, while Flutter's injector can be replaced through setInstance
   * before first use.
   */
  public static FlutterInjector instance() {
    return INSTANCE;
  }

  public FlutterLoader flutterLoader() {
    return loader;
  }
}
