package R;

/** Stand-in for the Flutter engine's method-call handler type, which is not served here. */
public interface k_2 {
  void h(j_2 call, Q.l_2 result);
}
