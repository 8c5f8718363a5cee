/*
 * Robolectric tests of small helpers, each run alone: SignatureInfoLoader's dead-key state,
 * MainThreadTask's dispatch by kind, and wrappers over framework APIs. MainThreadTask takes a kind
 * number and a target. Here kind 1 drives the h_2 queue, 2 goes through an L.b_2 loader, 3 acts on
 * an m, and 9 answers a k_2 callback. The stubs' public fields let each test set up state and read
 * results directly.
 */
package ca.zalnoria.fortikds.clover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorSpace;
import android.view.KeyCharacterMap;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.m;

import app.bridge.MainThreadTask;
import app.bridge.MiscApiCompat;
import app.bridge.PlatformCompat;
import app.bridge.SignatureInfoLoader;
import app.window.InsetsCompat;
import app.window.WindowInsetsReader;

import io.flutter.embedding.engine.loader.FlutterLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 6 to 8: dead keys, main-thread tasks and framework helpers. */
@RunWith(RobolectricTestRunner.class)
public class HelperJobsTest {
  /**
   * Setting COMBINING_ACCENT on a character marks it as a dead key, the form getUnicodeChar
   * reports for one.
   */
  private static final int ACUTE = KeyCharacterMap.COMBINING_ACCENT | 0x00B4;

  @Test
  public void deadKeyCombinesWithNextCharacterOrIsDropped() {
    // The pending accent combines with the next character, so e gives é. When no combination
    // exists, as with q, the character passes through unchanged. In both cases the accent is then
    // cleared, as the plain e that follows shows.
    final SignatureInfoLoader keys = new SignatureInfoLoader();
    keys.applyDeadKey(ACUTE);
    assertEquals(Character.valueOf('é'), keys.applyDeadKey('e'));
    assertEquals(Character.valueOf('e'), keys.applyDeadKey('e'));

    keys.applyDeadKey(ACUTE);
    assertEquals(Character.valueOf('q'), keys.applyDeadKey('q'));
    assertEquals(Character.valueOf('e'), keys.applyDeadKey('e'));
  }

  @Test
  public void serialQueueRunsOneTaskAPassAndOneDrainAtATime() {
    // Scheduled collects what the queue hands to its executor instead of running it, so each pass
    // can be run by hand.
    final List<Runnable> scheduled = new ArrayList<>();
    final List<String> ran = new ArrayList<>();
    final I.h_2 queue = new I.h_2(scheduled::add);
    queue.b.add(() -> ran.add("first"));
    queue.b.add(() -> ran.add("second"));

    // With c set, as if a drain were already running, the task must run nothing.
    queue.c.set(true);
    new MainThreadTask(1, queue).run();
    assertTrue(ran.isEmpty());

    // With c clear, one pass runs one task and schedules exactly one more pass. That second pass
    // runs the last task, schedules nothing, and leaves c false.
    queue.c.set(false);
    new MainThreadTask(1, queue).run();
    assertEquals(List.of("first"), ran);
    assertEquals(1, scheduled.size());
    scheduled.get(0).run();
    assertEquals(List.of("first", "second"), ran);
    assertEquals(1, scheduled.size());
    assertFalse(queue.c.get());
  }

  @Test
  public void otherKindsPrefetchFontsAndAnswerFalse() {
    // Kind 2 must reach the font prefetch through the loader held by L.b_2, exactly once.
    final FlutterLoader loader = new FlutterLoader();
    new MainThreadTask(2, new L.b_2(loader)).run();
    assertEquals(1, loader.f.fontManagerPrefetches);

    final io.flutter.plugin.platform.k_2 callback = new io.flutter.plugin.platform.k_2();
    new MainThreadTask(9, callback).run();
    assertEquals(Boolean.FALSE, callback.value);
  }

  private static m resumedProcess(final int started, final int resumed) {
    // Starts the registry at RESUMED with both flags cleared, then runs kind 3, which moves it
    // down according to a and b.
    final m process = new m();
    process.f.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    process.a = started;
    process.b = resumed;
    process.c = false;
    process.d = false;
    new MainThreadTask(3, process).run();
    return process;
  }

  @Test
  public void processLifecyclePausesThenStopsOnlyWhenNoActivityIsLeft() {
    // With nothing started, the lifecycle both pauses and stops and ends at CREATED. Started but
    // not resumed, it only pauses. With something resumed, nothing changes.
    final m idle = resumedProcess(0, 0);
    assertEquals(Lifecycle.State.CREATED, idle.f.getCurrentState());
    assertTrue(idle.c && idle.d);

    final m started = resumedProcess(1, 0);
    assertEquals(Lifecycle.State.STARTED, started.f.getCurrentState());
    assertTrue(started.c);
    assertFalse(started.d);

    final m resumed = resumedProcess(1, 1);
    assertEquals(Lifecycle.State.RESUMED, resumed.f.getCurrentState());
    assertFalse(resumed.c || resumed.d);
  }

  @Test
  public void frameworkHelpersCallTheFrameworkAtSdk35() {
    // Each helper is checked against the framework object it builds or changes, read back through
    // the framework's own getters.
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    assertEquals(0, PlatformCompat.createResolveInfoFlags().getValue());
    final Intent inner = new Intent("inner");
    assertSame(inner, PlatformCompat.getParcelableIntentExtra(
        new Intent().putExtra(Intent.EXTRA_INTENT, inner)));
    final View view = new View(activity);
    PlatformCompat.disableAutoHandwriting(view);
    assertFalse(view.isAutoHandwritingEnabled());
    PlatformCompat.registerBackCallback(activity.getOnBackInvokedDispatcher(), () -> { });

    // GetSRGB must give the named sRGB space, whose id equals its ordinal in ColorSpace.Named.
    assertEquals(ColorSpace.Named.SRGB.ordinal(), MiscApiCompat.getSRGB().getId());
    final G.v flutterView = new G.v(activity);
    MiscApiCompat.setAutofillImportant(flutterView);
    assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, flutterView.getImportantForAutofill());
    // LanguageRange lowercases its range, so en-CA reads back as en-ca.
    assertEquals("en-ca", MiscApiCompat.createLanguageRange("en-CA").getRange());

    assertEquals(5, InsetsCompat.collectionInfoForRows(5).getRowCount());
    assertEquals(3, InsetsCompat.collectionInfoForColumns(3).getColumnCount());
    // The boolean argument becomes the selected state, while heading stays false for both the row
    // and the column.
    final AccessibilityNodeInfo.CollectionItemInfo row = InsetsCompat.collectionItemInfoForRow(2, true);
    assertEquals(2, row.getRowIndex());
    assertTrue(row.isSelected());
    assertFalse(row.isHeading());
    final AccessibilityNodeInfo.CollectionItemInfo column =
        InsetsCompat.collectionItemInfoForColumn(4, true);
    assertEquals(4, column.getColumnIndex());
    assertTrue(column.isSelected());
    assertFalse(column.isHeading());
    final WindowInsetsController controller = activity.getWindow().getInsetsController();
    InsetsCompat.setStatusBarsLight(controller);
    assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
        controller.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);

    assertNotNull(WindowInsetsReader.INSTANCE.currentWindowInsets(activity));
  }
}
