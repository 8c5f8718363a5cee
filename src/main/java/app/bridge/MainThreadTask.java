package app.bridge;

import androidx.lifecycle.m;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MainThreadTask
    implements java.lang.Runnable {

  // 0: Fail pending sound requests.
  // 1: Run the next task of a serial queue and reschedule while tasks remain.
  // 2: Prefetch the default font manager.
  // 3: Dispatch pause and stop to the process lifecycle.
  // Any other kind: call c(false) on the payload.
  public final int kind;
  public final Object payload;

  public MainThreadTask(final int kind, final Object payload) {
    this.kind = kind;
    this.payload = payload;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        List requests = (List) payload;
        Iterator iterator = requests.iterator();

        while (iterator.hasNext()) {
          PendingPlayback request = (PendingPlayback) iterator.next();
          // Each queued request is answered with false exactly once.
          request.result.d(false);
        }
        return;
      }
      case 1: {
        I.h_2 delivery = (I.h_2) payload;
        Executor uiExecutor = delivery.a;
        ConcurrentLinkedQueue<Runnable> queue = delivery.b;
        AtomicBoolean draining = delivery.c;
        // Only one drain runs at a time. A run that loses the race returns and relies on the
        // reschedule in finally.
        if (!draining.compareAndSet(false, true)) {
          return;
        }

        try {
          // One task runs per pass, then the pass reschedules, so other executor work can run in
          // between.
          Runnable next = queue.poll();
          if (next != null) {
            next.run();
          }
        } finally {
          // The flag is cleared before rescheduling; otherwise the next pass would see draining as
          // true and exit with tasks left over.
          draining.set(false);
          if (!queue.isEmpty()) {
            uiExecutor.execute(new MainThreadTask(1, delivery));
          }

        }
        return;
      }
      case 2: {
        ((L.b_2) payload).b.f.prefetchDefaultFontManager();
        return;
      }
      case 3: {
        m owner = (m) payload;
        androidx.lifecycle.LifecycleRegistry registry = owner.f;
        if (owner.b == 0) {
          owner.c = true;
          registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE);
        }

        // ON_STOP is sent only when owner.a is zero and owner.c is set, which happens on the
        // ON_PAUSE path, so pause always comes first.
        if (owner.a == 0 && owner.c) {
          registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP);
          owner.d = true;
        }
        return;
      }
      default: {
        ((io.flutter.plugin.platform.k_2) payload).c(false);
        return;
      }
    }
  }
}
