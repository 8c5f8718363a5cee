/*
 * Replays the requests collected while a SoundPool sound was loading. Run walks the list in its
 * order and hands each request's volume and reply to MainActivity.playSound, together with the
 * shared pool and sound id. The list is iterated but never copied or cleared here. An empty list
 * plays nothing and answers nobody.
 */
package app.bridge;

import android.media.SoundPool;

import ca.zalnoria.fortikds.clover.MainActivity;

import java.util.List;

/**
 * Runs on the UI thread once a sound has loaded, and plays every request queued for it.
 */
public final class QueuedPlaybackRunner implements java.lang.Runnable {
  public final List<PendingPlayback> requests;
  public final MainActivity activity;
  public final SoundPool soundPool;
  public final int soundId;

  public QueuedPlaybackRunner(
      final List<PendingPlayback> requests, final MainActivity activity, final SoundPool soundPool, final int soundId) {
    this.requests = requests;
    this.activity = activity;
    this.soundPool = soundPool;
    this.soundId = soundId;
  }

  @Override
  public final void run() {
    for (PendingPlayback request : requests) {
      // playSound answers each request with whether its stream started.
      activity.playSound(soundPool, soundId, request.volume, request.result);
    }
  }
}
