/*
 * Acts as the SoundPool load callback. It takes the requests queued under the loaded id, then on
 * the UI thread either fails them or plays them after marking the id as loaded.
 */
package app.bridge;

import android.media.SoundPool;
import android.util.Log;

import ca.zalnoria.fortikds.clover.MainActivity;

import java.util.List;

/**
 * Completes queued sound requests after {@link SoundPool} finishes loading a sound.
 */
public final class SoundLoadListener
    implements SoundPool.OnLoadCompleteListener {
  public final MainActivity activity;

  public SoundLoadListener(final MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onLoadComplete(
      final SoundPool soundPool, final int soundId, final int status) {
    // Removing the entry means a repeated callback for the same id finds nothing and returns
    // early.
    List<PendingPlayback> requests = activity.getPendingPlays().remove(soundId);
    if (requests == null) {
      return;
    }

    if (status != 0) {
      Log.e("ExampleAppAudio", "SoundPool failed to load soundId=" + soundId + " status=" + status);
      activity.runOnUiThread(new MainThreadTask(0, requests));
      return;
    }

    activity.getLoadedSoundIds().add(soundId);
    activity.runOnUiThread(new QueuedPlaybackRunner(requests, activity, soundPool, soundId));
  }
}
