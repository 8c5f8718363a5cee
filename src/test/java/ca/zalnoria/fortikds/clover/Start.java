/*
 * A single test used as a command-line entry point. It turns -Dargs into a map and sends it, with
 * -Dchannel and -Dmethod, to a freshly launched MainActivity. It then completes every sound load
 * the call started and prints the reply's toString.
 */
package ca.zalnoria.fortikds.clover;

import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric launches MainActivity as a device would, the Dart side's stand-in sends it
 * the method call given by -Dchannel, -Dmethod and -Dargs (key=value pairs, comma separated), and
 * the reply is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final Map<String, Object> arguments = new HashMap<>();
    // An unset args gives one empty piece with no = sign, which is skipped. The split limit of 2
    // keeps any further = in the value, so a=b=c maps a to b=c.
    for (final String pair : System.getProperty("args", "").split(",")) {
      final String[] keyAndValue = pair.split("=", 2);
      if (keyAndValue.length == 2) {
        arguments.put(keyAndValue[0], value(keyAndValue[1]));
      }
    }
    final Q.l_2 reply = new Q.l_2();
    // An unset channel or method is passed on as null.
    activity.send(System.getProperty("channel"), new R.j_2(System.getProperty("method"), arguments), reply);
    // A device finishes loading a sound by itself.
    for (final String path : activity.getSoundIdsByAsset().keySet()) {
      // Each key is handed to notifyPathLoaded as a successful load, so queued playAsset replies
      // are answered before printing.
      shadowOf(activity.getSoundPool()).notifyPathLoaded(path, true);
    }
    System.out.println("reply: " + reply);
  }

  /**
   * The text true or false becomes a Boolean. Anything Double.valueOf parses becomes a Double, so
   * 7 arrives as 7.0, and NaN or a number padded with spaces also count. Everything else stays
   * text.
   */
  private static Object value(final String text) {
    if (text.equals("true") || text.equals("false")) {
      return Boolean.valueOf(text);
    }
    try {
      return Double.valueOf(text);
    } catch (final NumberFormatException notNumber) {
      return text;
    }
  }
}
