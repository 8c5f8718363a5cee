/*
 * Holds two final fields. They are read back by QueuedPlaybackRunner, which passes each volume and
 * reply to MainActivity.playSound.
 */
package app.bridge;

/** A play request queued until its sound finishes loading: its volume and its reply. */
public final class PendingPlayback {
  public final float volume;
  public final Q.l_2 result;

  public PendingPlayback(final float volume, final Q.l_2 result) {
    this.volume = volume;
    this.result = result;
  }
}
