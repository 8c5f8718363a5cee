package io.flutter.plugin.platform;

/** Stand-in for the Flutter engine's platform callback with c(boolean), which is not served here: it keeps the value. */
public class k_2 {
  public Boolean value;

  public void c(final boolean value) {
    this.value = value;
  }
}
