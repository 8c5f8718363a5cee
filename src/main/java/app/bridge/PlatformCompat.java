package app.bridge;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Helpers for framework calls, mostly ones added in API 33.
 */
public abstract class PlatformCompat {

  public static PackageManager.ResolveInfoFlags createResolveInfoFlags() {
    // Zero requests no extra match flags.
    return PackageManager.ResolveInfoFlags.of(0);
  }

  public static Object getParcelableIntentExtra(final Intent intent) {
    // This typed overload exists from API 33 and gives null when the extra is missing or is not an
    // Intent.
    return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
  }

  public static void disableAutoHandwriting(final android.view.View view) {
    // Without this, stylus handwriting may start text input on this view automatically.
    view.setAutoHandwritingEnabled(false);
  }

  public static ImageReader.Builder newImageReaderBuilder(final int width, final int height) {
    return new ImageReader.Builder(width, height);
  }

  public static void limitMaxImages(final ImageReader.Builder builder) {
    // Caps how many images can be acquired at once; acquiring past the cap fails until one is
    // closed.
    builder.setMaxImages(7);
  }

  public static void setPrivateImageFormat(final ImageReader.Builder builder) {
    // PRIVATE buffers have no CPU-readable layout and can only be consumed by other hardware
    // components.
    builder.setImageFormat(ImageFormat.PRIVATE);
  }

  public static void setReaderUsage(final ImageReader.Builder builder) {
    // Buffers are used as GPU textures, which suits the PRIVATE format.
    builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
  }

  public static void setSurfaceVisible(final SurfaceControl.Builder builder) {
    builder.setHidden(false);
  }

  /**
   * Blocks the calling thread until the fence signals.
   */
  public static void awaitSyncFence(final SyncFence fence) {
    // There is no timeout, so a fence that never signals blocks this thread for good.
    fence.awaitForever();
  }

  /**
   * Registers a back-navigation callback on the provided dispatcher.
   *
   * @param dispatcher the activity's {@link OnBackInvokedDispatcher}
   * @param callback the {@link OnBackInvokedCallback} to register
   */
  public static void registerBackCallback(
      final OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
    // Callbacks registered at overlay priority still receive back events before this one.
    dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
  }

  public static void doNothing() {
    // Intentionally empty.
  }
}
