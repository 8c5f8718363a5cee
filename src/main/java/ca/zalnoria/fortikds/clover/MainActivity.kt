package ca.zalnoria.fortikds.clover

import G.d_2
import Q.l_2
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.SoundPool
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.core.content.FileProvider
import io.flutter.FlutterInjector
import java.io.File
import java.io.FileOutputStream
import app.bridge.InstallAndSoundHandler
import app.bridge.InstallPermissionRequiredException
import app.bridge.LocalAddressHandler
import app.bridge.PackageInfoLookup
import app.bridge.PendingPlayback
import app.bridge.SignatureInfoLoader
import app.bridge.SoundLoadListener

class MainActivity : d_2() {
    private var multicastLock: WifiManager.MulticastLock? = null
    private var soundPool: SoundPool? = null

    fun getSoundPool(): SoundPool {
        // One pool is created lazily and reused until onDestroy releases it.
        soundPool?.let { return it }

        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val pool = SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(attrs)
            .build()
        pool.setOnLoadCompleteListener(SoundLoadListener(this))
        soundPool = pool
        return pool
    }

    /**
     * Plays a loaded sound at the given volume on both channels and reports whether a stream was started.
     */
    fun playSound(pool: SoundPool, soundId: Int, volume: Float, result: l_2) {
        // Priority 1, no looping and normal rate; a stream id of 0 means the play did not start.
        val streamId = pool.play(soundId, volume, volume, 1, 0, 1.0f)
        Log.i("KitchenViewAudio", "SoundPool play soundId=$soundId streamId=$streamId volume=$volume")
        // Reports true only when a stream was actually started.
        result.d(streamId != 0)
    }

    val soundIdsByAsset = LinkedHashMap<String, Int>()
    val loadedSoundIds = LinkedHashSet<Int>()
    /**
     * Each sound id maps to the volume and result of plays queued for it.
     */
    val pendingPlays = LinkedHashMap<Int, MutableList<PendingPlayback>>()

    /**
     * `installApk` verifies an already-downloaded APK and launches the system package installer for it.
     *
     * Steps:
     * 1. Verify the APK file exists on disk.
     * 2. Check that the installed and downloaded package names match the running app and that the
     *    downloaded APK's signer lineage contains every signer of the installed app.
     * 3. Compare version codes: downloaded must be strictly newer than installed, or only different
     *    from it when `allowDowngrade` is set.
     * 4. On API 26+, check that the app may request package installs; if not, open the OS settings
     *    screen so the user can grant it, then throw `InstallPermissionRequiredException` so the caller
     *    knows to ask the user to retry after granting.
     * 5. Map the APK to a `content://` URI through the app's `FileProvider` and launch it as an
     *    `ACTION_VIEW` intent with the APK MIME type, `FLAG_GRANT_READ_URI_PERMISSION`,
     *    and `FLAG_ACTIVITY_NEW_TASK` so the OS package installer can read the file.
     *
     * Throws `IllegalArgumentException` or `IllegalStateException` on any verification failure,
     * and `InstallPermissionRequiredException` when the install-permission grant is missing.
     *
     * @param apkPath absolute file-system path of the downloaded APK.
     * @param allowDowngrade when true, any version code other than the installed one is accepted and the
     *                       installer is asked to allow a downgrade, for intentional rollback installs.
     */
    fun installApk(apkPath: String, allowDowngrade: Boolean) {
        val apkFile = File(apkPath)
        
        require(apkFile.exists()) { "APK file does not exist: $apkPath" }

        // Get current app's package info for comparison
        val packageName = applicationContext.packageName
        val packageManager = packageManager
        val packageInfoLookup = PackageInfoLookup(Build.VERSION.SDK_INT, packageManager, 0)
        val archiveInfoLookup = PackageInfoLookup(Build.VERSION.SDK_INT, packageManager, 1)
        val signatureInfoLoader = SignatureInfoLoader(Build.VERSION.SDK_INT)
        
        val currentPackageInfo = packageInfoLookup.invoke(
            packageName, 
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES.toLong() else PackageManager.GET_SIGNATURES.toLong()
        )
        val currentSignatures = signatureInfoLoader.getSignatureInfo(currentPackageInfo)

        // Get downloaded APK's package info
        val downloadedPackageInfo = archiveInfoLookup.invoke(
            apkPath, 
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES.toLong() else PackageManager.GET_SIGNATURES.toLong()
        )
        checkNotNull(downloadedPackageInfo) { "Downloaded APK package info is unavailable" }

        // Point the archive's application info at the APK file
        downloadedPackageInfo.applicationInfo?.let {
            // Archive info read from a file path has no source paths; pointing both at the APK
            // lets later reads of its label, icon or resources resolve against that file.
            it.sourceDir = apkPath
            it.publicSourceDir = apkPath
        }

        val downloadedSignatures = signatureInfoLoader.getSignatureInfo(downloadedPackageInfo)

        val currentVersion = currentSignatures.versionCode
        val currentSigners = currentSignatures.signerDigests
        val downloadedVersion = downloadedSignatures.versionCode
        val downloadedLineage = downloadedSignatures.signerLineageDigests

        val currentPackageName = currentSignatures.packageName.trim()
        val currentRuntimePackageName = packageName.trim()
        require(currentRuntimePackageName.isNotEmpty()) {
            "Installed package name is unavailable"
        }
        require(currentPackageName == currentRuntimePackageName) {
            "Installed package does not match the running app"
        }

        val downloadedPackageName = downloadedSignatures.packageName.trim()
        require(downloadedPackageName.isNotEmpty()) {
            "Downloaded APK package name is unavailable"
        }
        require(downloadedPackageName == currentRuntimePackageName) {
            "Downloaded APK package does not match the installed app"
        }
        require(currentSigners.isNotEmpty()) {
            "Installed app signer is unavailable"
        }
        require(downloadedSignatures.signerDigests.isNotEmpty()) {
            "Downloaded APK signer is unavailable"
        }
        require(downloadedLineage.isNotEmpty()) {
            "Downloaded APK signer lineage is unavailable"
        }
        // The downloaded signer lineage must include every installed signer, so an update signed
        // with a rotated key is accepted as long as its lineage reaches back to the installed key.
        require(downloadedLineage.containsAll(currentSigners)) {
            "Downloaded APK signer lineage does not match the installed app"
        }

        if (allowDowngrade) {
            require(downloadedVersion != currentVersion) {
                "Downloaded APK matches the installed app version"
            }
        } else {
            // Without allowDowngrade the version must rise, e.g. installed 42 accepts 43 but
            // rejects 42 and 41; with it, 41 or 43 pass and only 42 is refused.
            require(downloadedVersion > currentVersion) {
                "Downloaded APK is not newer than the installed app"
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!packageManager.canRequestPackageInstalls()) {
                val settingsIntent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${applicationContext.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(settingsIntent)
                // The installer is not started here; the caller must retry after the user grants
                // the permission in the settings screen just opened.
                throw InstallPermissionRequiredException("Allow Install unknown apps for KitchenView, then tap Update now again.")
            }
        }
        
        val providerPackageName = applicationContext.packageName
        val fileProviderAuthority = applicationContext.packageName + ".kds_app_update.fileprovider"
        require(providerPackageName.trim().isNotEmpty()) { "Package name is required" }
        require(fileProviderAuthority.trim().isNotEmpty()) { "FileProvider authority is required" }
        
        // The authority must match a FileProvider declared for this package, otherwise
        // getUriForFile throws IllegalArgumentException.
        val installUri = FileProvider.getUriForFile(this, fileProviderAuthority.trim(), apkFile)
            
        val intent: Intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(installUri, "application/vnd.android.package-archive")
            // Assigning flags replaces any set before; the read grant is what lets the installer
            // open the content URI.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
            // Don't ask the installer to report success/failure back to us.
            putExtra(Intent.EXTRA_RETURN_RESULT, false)
            if (allowDowngrade) {
                putExtra("android.intent.extra.INSTALL_ALLOW_DOWNGRADE", true)
            }
        }
        
        startActivity(intent)
    }
    
    private val appUpdatePath = "fortikds/app_update"
    private val audioPath = "fortikds/audio"
    
    /**
     * Copies an audio asset to the app cache directory so it can be loaded by SoundPool.
     * Returns the cached file; an existing non-empty cached copy is reused.
     */
    fun copyAssetToCache(resPath: String): File {
        // Asset paths are resolved under the assets/ directory
        val assetPath =
            if (resPath.startsWith("assets/")) {
                resPath
            } else {
                "assets/${resPath}"
            }
        // The lookup key is the asset's path inside the APK as packaged by Flutter, which
        // AssetManager can open directly.
        val fullAssetPath = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(assetPath)

        val cacheDir = File(applicationContext.cacheDir, "kds_audio_alerts")
        cacheDir.mkdirs()

        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, e.g. "assets/sounds/bell.mp3" becomes "assets_sounds_bell.mp3".
        val fileName = assetPath.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val outFile = File(cacheDir, fileName)
        val tmpFile = File(cacheDir, "$fileName.tmp")
        // A cached file is reused only when non-empty; the copy goes to tmpFile and is renamed only
        // once complete, so a failed copy never stands as the cached file.
        if (outFile.exists() && outFile.length() != 0L) return outFile

        // Use applicationContext.assets instead of Flutter's asset loader
        applicationContext.assets.open(fullAssetPath).use { input ->
            FileOutputStream(tmpFile).use { output ->
                val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                var len: Int
                // read returns -1 only at end of stream; a zero-length read simply loops again.
                while (input.read(buf).also { len = it } >= 0) {
                    output.write(buf, 0, len)
                }
            }
        }
        tmpFile.renameTo(outFile)
        return outFile
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while this activity is in the foreground.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        val lockTag = "kds-multicast"
        multicastLock = wifiManager.createMulticastLock(lockTag)
        // Without reference counting, the single release in onDestroy drops the lock however many
        // times it was acquired.
        multicastLock?.setReferenceCounted(false)
        // Wi-Fi normally filters multicast packets; holding this lock lets the app receive them
        // while the activity exists.
        multicastLock?.acquire()
        setMethodCallHandler(appUpdatePath, InstallAndSoundHandler(this, 0))
        setMethodCallHandler(audioPath, InstallAndSoundHandler(this, 1))
        setMethodCallHandler("fortikds/network", LocalAddressHandler())
    }

    override fun onDestroy() {
        multicastLock?.release()
        multicastLock = null
        // Releasing the pool frees its native resources; clearing the field makes the next
        // getSoundPool call build a new one.
        soundPool?.release()
        soundPool = null
        super.onDestroy()
    }
}
