package I;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the Flutter engine's serial task queue, which is not served here: the executor it
 * runs on, the tasks waiting, and whether a drain is running.
 */
public final class h_2 {
  public final Executor a;
  public final ConcurrentLinkedQueue<Runnable> b = new ConcurrentLinkedQueue<>();
  public final AtomicBoolean c = new AtomicBoolean();

  public h_2(final Executor executor) {
    this.a = executor;
  }
}
