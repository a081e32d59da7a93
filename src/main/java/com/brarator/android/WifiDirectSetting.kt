/*
 * Keeps the Wi-Fi Direct switch, the chosen name form and the latest discovery status as small
 * files in the no-backup directory. It also reads the live platform state that decides whether
 * discovery can run: the feature, the permission, the location switch and Wi-Fi. Every file access
 * runs inside runCatching, so a failed read gives false or null and a failed write is dropped
 * without notice. blocker and foregroundTypes gather these fresh readings and pass them to
 * WifiDirectPolicy, which makes the decision.
 */
package com.brarator.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.File
import org.json.JSONObject

/**
 * User-facing switch for Wi-Fi Direct, persisted in the no-backup
 * directory. Off by default.
 */
object WifiDirectSetting {
    private const val FILE = "wifi-direct-on"
    private const val NAME_FORM_FILE = "wifi-direct-name-form"
    private const val STATUS_FILE = "wifi-direct-status.json"

    fun isEnabled(context: Context): Boolean = runCatching {
        // Only the file's existence matters; its content is never read.
        File(context.noBackupFilesDir, FILE).isFile
    }.getOrDefault(false)

    fun setEnabled(context: Context, enabled: Boolean) {
        val file = File(context.noBackupFilesDir, FILE)
        runCatching {
            // Switching off deletes the file instead of writing another value, which keeps
            // isEnabled a plain existence check.
            if (enabled) file.writeText("1") else file.delete()
        }
    }

    /** Whether the device has Wi-Fi Direct, on Android 10 or later. */
    fun supported(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)

    /**
     * Runtime permissions this feature needs, as an array so the caller can ask
     * for all of them in one go: NEARBY_WIFI_DEVICES from 33, fine and coarse
     * location on 31 and 32, fine location below that.
     */
    fun permissionsToAsk(): Array<String> = when {
        Build.VERSION.SDK_INT >= 33 ->
            arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES)
        // On 31 and 32 both location permissions are requested, but requiredPermission, and so
        // permitted, checks only fine location.
        Build.VERSION.SDK_INT >= 31 ->
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)
        else ->
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** The one permission [permitted] checks. */
    fun requiredPermission(): String = if (Build.VERSION.SDK_INT >= 33)
        Manifest.permission.NEARBY_WIFI_DEVICES else Manifest.permission.ACCESS_FINE_LOCATION

    fun permitted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, requiredPermission()) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Whether the system location switch is on, read fresh on every call.
     * Failures count as off.
     */
    fun locationOk(context: Context): Boolean {
        // From 33 the location switch is not consulted.
        if (Build.VERSION.SDK_INT >= 33) return true
        // Before 28 there is no location master switch to consult.
        if (Build.VERSION.SDK_INT < 28) return true
        return runCatching {
            // A missing LocationManager also counts as off.
            context.getSystemService(LocationManager::class.java)?.isLocationEnabled ?: false
        }.getOrDefault(false)
    }

    /**
     * Read through the application context; a missing WifiManager or any failure counts as off.
     */
    fun wifiOn(context: Context): Boolean = runCatching {
        @Suppress("DEPRECATION")
        context.applicationContext.getSystemService(WifiManager::class.java)?.isWifiEnabled ?: false
    }.getOrDefault(false)

    /** The first reason discovery cannot work, read fresh from current state. */
    fun blocker(context: Context, nodeUp: Boolean): WifiDirectPolicy.Blocker =
        WifiDirectPolicy.blocker(
            isEnabled(context), supported(context), permitted(context),
            locationOk(context), wifiOn(context), nodeUp
        )

    /**
     * The advertised-name form stored by [setNameForm], or null when none is
     * stored or it cannot be read.
     */
    fun nameForm(context: Context): Int? = runCatching {
        // The 8-byte cap skips oversized files before any read; parse gets the raw text, and
        // anything it throws becomes null.
        File(context.noBackupFilesDir, NAME_FORM_FILE).takeIf { it.isFile && it.length() <= 8 }?.let {
            WifiDirectNames.parse(it.readText())
        }
    }.getOrNull()

    /** Stores a name form. Only an index into the known separators is accepted. */
    fun setNameForm(context: Context, form: Int) {
        // For example, with three separators only forms 0 to 2 are stored; any other value is
        // ignored and the previously stored form stays.
        if (form !in WifiDirectCodes.separators.indices) return
        runCatching {
            File(context.noBackupFilesDir, NAME_FORM_FILE).writeText(form.toString())
        }
    }

    /** Which foreground-service types this context may legally declare right now. */
    fun foregroundTypes(context: Context): Int = WifiDirectPolicy.foregroundTypes(
        Build.VERSION.SDK_INT,
        isEnabled(context) && supported(context),
        Build.VERSION.SDK_INT <= 32 && permitted(context)
    )

    /** Latest discovery state, written through a temporary file and renamed into place. */
    fun writeStatus(context: Context, status: JSONObject) {
        runCatching {
            val dir = context.noBackupFilesDir
            val tmp = File(dir, "$STATUS_FILE.tmp")
            // The full JSON goes to the temporary file first, so the status file itself is
            // replaced only by a finished write.
            tmp.writeText(status.toString())
            // If the rename fails, the temporary file is removed and the previous status file is
            // left as it was.
            if (!tmp.renameTo(File(dir, STATUS_FILE))) tmp.delete()
        }
    }

    /**
     * A file over 8 KiB, a missing file or malformed JSON gives null instead of a partial object.
     */
    fun readStatus(context: Context): JSONObject? = runCatching {
        File(context.noBackupFilesDir, STATUS_FILE)
            .takeIf { it.isFile && it.length() <= 8 * 1024 }
            ?.let { JSONObject(it.readText()) }
    }.getOrNull()
}
