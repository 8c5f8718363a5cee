/*
 * Robolectric tests that drive MainActivity through its channel dispatcher and check the stub
 * reply's fields and the Android shadows it touches. Each test gets a fresh activity from launch
 * and talks to it only through send. The install tests first stage the running package with
 * installed. They then stage a fake APK with downloaded, whose archive info comes from the shadow
 * PackageManager and not from the file. The audio tests look up the cache copy that playAsset
 * writes and fire the SoundPool load callback by hand, so a queued reply can be checked before and
 * after loading.
 */
package ca.zalnoria.fortikds.clover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 to 5: MainActivity as Robolectric launches it, called over the channels it registers. */
@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
  /**
   * Two distinct made-up certificates. A lineage of OLD_KEY then NEW_KEY stands for a key rotated
   * from the first to the second.
   */
  private static final Signature OLD_KEY = new Signature(new byte[] {1, 2, 3});
  private static final Signature NEW_KEY = new Signature(new byte[] {4, 5, 6});
  /**
   * Asset name as the Dart side sends it; playAsset is expected to copy it to the file that
   * bellPath names.
   */
  private static final String BELL = "sounds/bell.wav";

  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void launch() {
    // Setup runs create, start and resume, so the channels are registered and the multicast lock
    // is held before any test body runs.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // FileProvider keeps its roots across tests, while each test has a cache folder of its own.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
  }

  /**
   * Takes keysAndValues as key, value, key, value. An odd count throws
   * ArrayIndexOutOfBoundsException on the last key, and no pairs give an empty map, never null.
   * The reply comes back unanswered when the handler answers later, as playAsset does while a
   * sound loads.
   */
  private Q.l_2 send(final String channel, final String method, final Object... keysAndValues) {
    final Map<String, Object> arguments = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    final Q.l_2 reply = new Q.l_2();
    activity.send(channel, new R.j_2(method, arguments), reply);
    return reply;
  }

  /**
   * Covers the whole lifetime. After destroy the lock count is back to zero and getSoundPool no
   * longer returns the pool seen before.
   */
  @Test
  public void startKeepsScreenOnHoldsMulticastLockAndRegistersChannels() {
    assertTrue((activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    final WifiManager wifi = activity.getApplicationContext().getSystemService(WifiManager.class);
    assertEquals(1, shadowOf(wifi).getActiveLockCount());
    // The set must match exactly, so a new channel must be added here, and
    // otherMethodsAreNotImplemented then covers it without further edits.
    assertEquals(Set.of("fortikds/app_update", "fortikds/audio", "fortikds/network"),
        activity.handlers.keySet());
    final SoundPool pool = activity.getSoundPool();

    controller.destroy();
    assertEquals(0, shadowOf(wifi).getActiveLockCount());
    assertNotSame(pool, activity.getSoundPool());
  }

  // --- job 2: installApk ---

  private static SigningInfo signers(final Signature... lineage) {
    // The current signature is the last one in the lineage, and the whole lineage becomes the past
    // certificates. So signers(OLD_KEY, NEW_KEY) is signed by NEW_KEY with OLD_KEY in its history,
    // and an empty lineage throws.
    final SigningInfo info = new SigningInfo();
    shadowOf(info).setSignatures(new Signature[] {lineage[lineage.length - 1]});
    shadowOf(info).setPastSigningCertificates(lineage);
    return info;
  }

  /** Installs the running app at version 42 signed with OLD_KEY, and lets it request installs. */
  private PackageManager installed() {
    final PackageManager pm = activity.getPackageManager();
    // Edits the record the shadow keeps for the running package, so installApk later sees version
    // 42 and OLD_KEY there.
    final PackageInfo app = shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName());
    app.signingInfo = signers(OLD_KEY);
    app.setLongVersionCode(42);
    shadowOf(pm).setCanRequestPackageInstalls(true);
    // Robolectric answers getPackageArchiveInfo only through the int overload, used below API 33.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
    return pm;
  }

  /**
   * Always uses the same cache path, so each call replaces the archive info of the one before. The
   * file stays empty because the shadow answers only from setPackageArchiveInfo.
   */
  private String downloaded(final PackageManager pm, final long version, final Signature... lineage)
      throws Exception {
    final File apk = new File(activity.getCacheDir(), "update.apk");
    // CreateNewFile gives false when an earlier call already made the file, so exists accepts the
    // reuse.
    assertTrue(apk.createNewFile() || apk.exists());
    final PackageInfo info = new PackageInfo();
    info.packageName = activity.getPackageName();
    info.setLongVersionCode(version);
    info.signingInfo = signers(lineage);
    shadowOf(pm).setPackageArchiveInfo(apk.getPath(), info);
    return apk.getPath();
  }

  /**
   * Version 43 over the installed 42, with a lineage starting at the installed OLD_KEY, is
   * accepted. The spaces around the path check that installApk trims it.
   */
  @Test
  public void installApkStartsInstallerForNewerApkWithRotatedKey() throws Exception {
    final PackageManager pm = installed();
    final String apk = downloaded(pm, 43, OLD_KEY, NEW_KEY);

    final Q.l_2 reply = send("fortikds/app_update", "installApk", "apkPath", " " + apk + " ");

    assertTrue(reply.answered);
    assertNull(reply.errorCode);
    final Intent installer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertEquals("content", installer.getData().getScheme());
    // The content URI must come from the app's own authority, the package name plus
    // .kds_app_update.fileprovider.
    assertEquals(activity.getPackageName() + ".kds_app_update.fileprovider",
        installer.getData().getAuthority());
    // Without this grant the installer could not read the content URI.
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  /**
   * Traced cases: a blank path gives missing_path, and a missing file gives install_failed with
   * the path in the message. Version 42 against the installed 42 is refused as not newer. With
   * allowDowngrade an equal version is still refused, but 41 is accepted.
   */
  @Test
  public void installApkRejectsBadPathsVersionsAndSigners() throws Exception {
    assertEquals("missing_path", send("fortikds/app_update", "installApk", "apkPath", "  ").errorCode);
    final Q.l_2 missing = send("fortikds/app_update", "installApk", "apkPath", "/nonexistent.apk");
    assertEquals("install_failed", missing.errorCode);
    assertEquals("APK file does not exist: /nonexistent.apk", missing.errorMessage);

    final PackageManager pm = installed();
    String apk = downloaded(pm, 42, OLD_KEY);
    assertEquals("Downloaded APK is not newer than the installed app",
        send("fortikds/app_update", "installApk", "apkPath", apk).errorMessage);
    assertEquals("Downloaded APK matches the installed app version",
        send("fortikds/app_update", "installApk", "apkPath", apk, "allowDowngrade", true).errorMessage);
    apk = downloaded(pm, 41, OLD_KEY);
    assertNull(send("fortikds/app_update", "installApk", "apkPath", apk, "allowDowngrade", true).errorCode);
    // NEW_KEY alone has no OLD_KEY in its history, so the signer check fails even though 43 is
    // newer.
    apk = downloaded(pm, 43, NEW_KEY);
    assertEquals("Downloaded APK signer lineage does not match the installed app",
        send("fortikds/app_update", "installApk", "apkPath", apk).errorMessage);
  }

  @Test
  public void installApkWithoutInstallPermissionOpensUnknownSourcesSettings() throws Exception {
    // The APK is valid here, so only the missing permission is reported. The app opens the
    // unknown-sources screen for its own package and starts nothing else, as the last assertNull
    // shows.
    final PackageManager pm = installed();
    final String apk = downloaded(pm, 43, OLD_KEY);
    shadowOf(pm).setCanRequestPackageInstalls(false);

    final Q.l_2 reply = send("fortikds/app_update", "installApk", "apkPath", apk);

    assertEquals("install_permission_required", reply.errorCode);
    final Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  // --- job 3: playAsset ---

  private String bellPath() {
    // ShadowSoundPool tracks loads and playbacks by this cache path, not by the asset name, so
    // every lookup in these tests goes through it.
    return new File(activity.getCacheDir(), "kds_audio_alerts/assets_sounds_bell.wav").getPath();
  }

  @Test
  public void playAssetPlaysOnceLoadedAndAtOnceAfterwards() {
    // The first request only starts the load, so its reply stays open until notifyPathLoaded fires
    // the callback a device would send.
    final Q.l_2 queued = send("fortikds/audio", "playAsset", "assetPath", BELL, "volume", 0.5);
    assertFalse(queued.answered);
    assertTrue(new File(bellPath()).length() > 0);

    final ShadowSoundPool pool = shadowOf(activity.getSoundPool());
    pool.notifyPathLoaded(bellPath(), true);
    assertEquals(true, queued.value);
    assertEquals(0.5f, pool.getPathPlaybacks(bellPath()).get(0).leftVolume, 0f);

    // Once the sound is loaded, a request plays and answers at once. Volumes are clamped: 7.0
    // gives 1, -2.0 gives 0, and a missing volume gives 1.
    assertEquals(true, send("fortikds/audio", "playAsset", "assetPath", BELL, "volume", 7.0).value);
    assertEquals(1f, pool.getPathPlaybacks(bellPath()).get(1).leftVolume, 0f);
    send("fortikds/audio", "playAsset", "assetPath", BELL, "volume", -2.0);
    send("fortikds/audio", "playAsset", "assetPath", BELL);
    assertEquals(0f, pool.getPathPlaybacks(bellPath()).get(2).leftVolume, 0f);
    assertEquals(1f, pool.getPathPlaybacks(bellPath()).get(3).leftVolume, 0f);
  }

  @Test
  public void playAssetAnswersFalseForBlankPathMissingAssetAndFailedLoad() {
    // A blank path and an unknown asset answer false at once. The two requests queued on one
    // loading sound both get false when the load fails.
    assertEquals(false, send("fortikds/audio", "playAsset", "assetPath", " ").value);
    assertEquals(false, send("fortikds/audio", "playAsset", "assetPath", "sounds/none.wav").value);

    final Q.l_2 first = send("fortikds/audio", "playAsset", "assetPath", BELL);
    final Q.l_2 second = send("fortikds/audio", "playAsset", "assetPath", BELL);
    shadowOf(activity.getSoundPool()).notifyPathLoaded(bellPath(), false);
    assertEquals(false, first.value);
    assertEquals(false, second.value);
  }

  // --- jobs 4 and 5 ---

  @Test
  public void localAddressForPeerRoutesLoopbackAndRejectsMalformedPeers() {
    // A loopback peer is answered with loopback. A peer that is not four dotted numbers each up to
    // 255, or a call without a peer, gives invalid_peer.
    assertEquals("127.0.0.1", send("fortikds/network", "localAddressForPeer", "peer", "127.0.0.1").value);
    for (final String peer : new String[] {"127.0.0", "127.0.0.256", "127.0.0.x"}) {
      assertEquals("invalid_peer", send("fortikds/network", "localAddressForPeer", "peer", peer).errorCode);
    }
    assertEquals("invalid_peer", send("fortikds/network", "localAddressForPeer").errorCode);
  }

  @Test
  public void otherMethodsAreNotImplemented() {
    // Loops over every registered channel, so a new channel is checked without editing this test.
    for (final String channel : activity.handlers.keySet()) {
      assertTrue(send(channel, "somethingElse").notImplemented);
    }
  }
}
