package G;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's activity, which is not served here. It keeps the method-call
 * handlers that the app registers, by channel name, and hands each method call that the Dart side
 * sends on a channel to that channel's handler.
 */
public class d_2 extends Activity {
  public final Map<String, R.k_2> handlers = new HashMap<>();

  public void setMethodCallHandler(final String channel, final R.k_2 handler) {
    handlers.put(channel, handler);
  }

  /** Delivers a method call from the Dart side; a channel without a handler answers not implemented. */
  public void send(final String channel, final R.j_2 call, final Q.l_2 result) {
    final R.k_2 handler = handlers.get(channel);
    if (handler == null) {
      result.b();
    } else {
      handler.h(call, result);
    }
  }
}
