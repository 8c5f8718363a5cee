package G;

import android.content.Context;
import android.view.View;

/** Stand-in for the Flutter engine's view, which is not served here: a plain View. */
public class v extends View {
  public v(final Context context) {
    super(context);
  }
}
