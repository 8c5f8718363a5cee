package app.bridge;

import android.content.ActivityNotFoundException;
import android.media.SoundPool;
import android.util.Log;

import ca.zalnoria.fortikds.clover.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public final class InstallAndSoundHandler implements R.k_2 {

  public final MainActivity activity;
  public final int kind;

  public InstallAndSoundHandler(final MainActivity activity, final int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  /**
   * kind 0 serves only installApk and any other kind serves only playAsset. Any other method name
   * goes to result.b().
   */
  @Override
  public final void h(final R.j_2 call, final Q.l_2 result) {
    switch (kind) {
      case 0: {
        if (!Objects.equals(call.a, "installApk")) {
          result.b();
          return;
        }

        final String apkPath =
            (String) call.a("apkPath");
        // The path is trimmed when present.
        final String cleanPathStr = apkPath != null ? kotlin.text.StringsKt.trim(apkPath).toString() : null;
        // A blank or whitespace-only path is rejected before installApk runs.
        if (cleanPathStr == null || cleanPathStr.length() == 0) {
          result.a("missing_path", "APK path is required", null);
          return;
        }
        // Only a literal true allows a downgrade. A missing or non-boolean value means no
        // downgrade.
        final boolean allowDowngrade =
            Objects.equals(call.a("allowDowngrade"), Boolean.TRUE);
        try {
          activity.installApk(cleanPathStr, allowDowngrade);
          // Success is reported as soon as installApk returns without throwing.
          result.d(null);
        } catch (final InstallPermissionRequiredException error) {
          String msg = error.getLocalizedMessage();
          if (msg == null) {
            msg = "Enable install permission for ExampleApp and try again";
          }

          result.a("install_permission_required", msg, null);
        } catch (final ActivityNotFoundException error) {
          String msg = error.getLocalizedMessage();
          if (msg == null) {
            msg = "No package installer available";
          }

          result.a("installer_unavailable", msg, null);
        } catch (final Exception error) {
          String msg = error.getLocalizedMessage();
          if (msg == null) {
            msg = "Failed to launch package installer";
          }

          result.a("install_failed", msg, null);
        }
        return;
      }
      default: {
        if (!Objects.equals(call.a, "playAsset")) {
          result.b();
          return;
        }
        final String rawPath =
            (String) call.a("assetPath");
        final Double volume =
            (Double) call.a("volume");
        final LinkedHashMap<Integer, List<PendingPlayback>> pendingPlays = activity.getPendingPlays();
        final LinkedHashMap<String, Integer> soundIdsByAsset = activity.getSoundIdsByAsset();
        // The path is trimmed when present.
        final String cleanPathStr = rawPath != null ? kotlin.text.StringsKt.trim(rawPath).toString() : null;
        // A missing asset is answered with false, not with an error.
        if (cleanPathStr == null || cleanPathStr.length() == 0) {
          result.d(false);
          return;
        }
        float vol = (float) (volume != null ? volume : 1.0);
        if (vol < 0.0F) {
          vol = 0.0F;
        } else if (vol > 1.0F) {
          vol = 1.0F;
        }
        try {
          // SoundPool loads sounds from a file path.
          final File cacheFile = activity.copyAssetToCache(cleanPathStr);
          // The absolute cache path keys soundIdsByAsset, so one asset maps to a single sound id
          // across calls.
          final String localKey = cacheFile.getAbsolutePath();
          final SoundPool soundPool = activity.getSoundPool();
          // Already loaded: play right away.
          final Integer soundId = soundIdsByAsset.get(localKey);
          // Sound ids in loadedSoundIds have finished loading. A known id that is not yet in the
          // set still has its load pending.
          if (soundId != null && activity.getLoadedSoundIds().contains(soundId)) {
            activity.playSound(soundPool, soundId, vol, result);
          } else if (soundId != null) {
            // Already requested but not loaded yet; queue the playback request until the load-complete callback fires.
            List<PendingPlayback> requests = pendingPlays.get(soundId);
            if (requests == null) {
              requests = new ArrayList<>();
              pendingPlays.put(soundId, requests);
            }

            requests.add(new PendingPlayback(vol, result));
          } else {
            // First request for this sound, so ask SoundPool to load it and queue the request until the load-complete callback fires.
            int newSoundId = soundPool.load(localKey, 1);
            if (newSoundId == 0) {
              Log.e("ExampleAppAudio", "SoundPool refused to load " + localKey);
              result.d(false);
            } else {
              // SoundLoadListener answers only requests it finds queued under the id, so the queue
              // is created here.
              soundIdsByAsset.put(localKey, newSoundId);
              List<PendingPlayback> requests = pendingPlays.get(newSoundId);
              if (requests == null) {
                requests = new ArrayList<>();
                pendingPlays.put(newSoundId, requests);
              }

              requests.add(new PendingPlayback(vol, result));
            }
          }

        } catch (final Exception error) {
          // Any failure, including copying the asset, is logged and answered with false.
          Log.e("ExampleAppAudio", "Failed to play asset " + cleanPathStr, error);
          result.d(false);
        }
        return;
      }
    }
  }
}
