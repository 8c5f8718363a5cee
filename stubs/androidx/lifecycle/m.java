package androidx.lifecycle;

/**
 * Stand-in for androidx.lifecycle's process lifecycle owner, whose state the served class keeps
 * private: a, the started count; b, the resumed count; c, pause sent; d, stop sent; f, its registry.
 */
public final class m implements LifecycleOwner {
  public int a;
  public int b;
  public boolean c = true;
  public boolean d = true;
  public final LifecycleRegistry f = new LifecycleRegistry(this);

  @Override
  public Lifecycle getLifecycle() {
    return f;
  }
}
