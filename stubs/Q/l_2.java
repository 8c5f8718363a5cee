package Q;

/**
 * Stand-in for the Flutter engine's reply to a method call, which is not served here. It keeps the
 * answer that goes back to the Dart side: a success value, an error, or not implemented.
 */
public class l_2 {
  public boolean answered;
  public Object value;
  public String errorCode;
  public String errorMessage;
  public boolean notImplemented;

  public void a(final String code, final String message, final Object details) {
    answered = true;
    errorCode = code;
    errorMessage = message;
  }

  public void b() {
    answered = true;
    notImplemented = true;
  }

  public void d(final Object value) {
    answered = true;
    this.value = value;
  }

  @Override
  public String toString() {
    if (!answered) {
      return "no reply";
    }
    if (notImplemented) {
      return "not implemented";
    }
    return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success: " + value;
  }
}
