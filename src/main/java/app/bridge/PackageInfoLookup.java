/*
 * Adapts PackageManager queries to a two-argument Kotlin function. The caller passes a target
 * string and a boxed Long of flags, and the SDK level is supplied rather than read from the
 * device.
 */
package app.bridge;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import kotlin.jvm.functions.Function2;

import java.util.Objects;

/**
 * Looks up package info, either of an installed package (kind 0) or of an APK
 * file (any other kind), using the flags overload that matches the SDK level.
 */
public final class PackageInfoLookup implements Function2 {

  public final PackageManager packageManager;
  /**
   * Compared against TIRAMISU (33) to choose the PackageInfoFlags overload or the older int one.
   */
  public final int sdkVersion;
  public final int kind;

  public PackageInfoLookup(final int sdkVersion, final PackageManager packageManager, final int kind) {
    this.kind = kind;
    this.sdkVersion = sdkVersion;
    this.packageManager = packageManager;
  }

  @Override
  public final PackageInfo invoke(final Object target, final Object flags) {
    try {
      switch (kind) {
        case 0: {
          final String packageName = (String) target;
          // A flags value that is not a Long fails this cast, and the exception is rethrown
          // unchanged below.
          final long flagsLong = (Long) flags;
          final PackageInfo info;
          if (this.sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            info =
                this.packageManager.getPackageInfo(
                    packageName, PackageManager.PackageInfoFlags.of(flagsLong));
          } else {
            // Narrowing keeps only the low 32 bits, so a flag of 1L<<32 becomes 0 here.
            info = this.packageManager.getPackageInfo(packageName, (int) flagsLong);
          }
          Objects.requireNonNull(info);
          return info;
        }
        default: {
          final String path = (String) target;
          final long flagsLong = (Long) flags;
          // getPackageArchiveInfo returns null when the file cannot be parsed, and that null is
          // passed through to the caller.
          return this.sdkVersion >= Build.VERSION_CODES.TIRAMISU
              ? this.packageManager.getPackageArchiveInfo(
                  path, PackageManager.PackageInfoFlags.of(flagsLong))
              : this.packageManager.getPackageArchiveInfo(path, (int) flagsLong);
        }
      }
    } catch (final Throwable error) {
      // sneakyThrow never returns. The throw keyword only satisfies the compiler, and the original
      // exception, such as NameNotFoundException, reaches the caller unwrapped.
      throw sneakyThrow(error);
    }
  }

  /** Rethrows any throwable, checked ones included, without wrapping it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    // The cast to T is erased, so it never fails at runtime.
    throw (T) thrown;
  }
}
