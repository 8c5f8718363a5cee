package R;

import java.util.Map;

/**
 * Stand-in for the Flutter engine's method call, which is not served here: the method's name and
 * its arguments by key.
 */
public final class j_2 {
  public final String a;
  public final Map<String, Object> arguments;

  public j_2(final String method, final Map<String, Object> arguments) {
    this.a = method;
    this.arguments = arguments;
  }

  /** The argument under key, or null when there is none. */
  public Object a(final String key) {
    return arguments == null ? null : arguments.get(key);
  }
}
