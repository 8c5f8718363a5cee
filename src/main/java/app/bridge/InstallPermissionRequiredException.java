/*
 * An unchecked exception that carries only its message, so callers that throw it or pass it on
 * need not declare it.
 */
package app.bridge;

/** Thrown by installApk when the app may not yet request package installs. */
public final class InstallPermissionRequiredException extends RuntimeException {
  public InstallPermissionRequiredException(final String message) {
    super(message);
  }
}
