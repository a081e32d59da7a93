/*
 * Serves the Wi-Fi Direct setting over a local request API. handle routes each request by path and
 * method. change either switches the setting off or runs support and permission checks before
 * switching it on. status builds the JSON body that every route replies with. A permission prompt
 * has to run on the main thread, so askPermission posts the launch there and blocks the request
 * thread on a latch. The activity-result callback releases that latch, and the shared pending
 * reference carries it between the two threads.
 */
package com.brarator.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.brarator.platform.ApiRequest
import com.brarator.platform.ApiResponse
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * Handles the Node UI's requests about the Wi-Fi Direct setting:
 * `GET /api/android/wifi-direct` reports the setting and the checks behind it,
 * `PUT` turns it on or off, and `POST /api/android/app-settings` opens Android's
 * settings page for this app.
 */
class WifiDirectSettingUi(private val activity: ComponentActivity) {

    private val main = Handler(Looper.getMainLooper())
    /**
     * Latch of the one permission request in flight, or null. It is released by the result
     * callback or by a failed launch, whichever takes it first.
     */
    private val pending = AtomicReference<CountDownLatch?>(null)

    /** Answers one request, or null when the path is not under `/api/android/`,
     *  so other handlers can take it. */
    fun handle(request: ApiRequest): ApiResponse? {
        if (!request.path.startsWith("/api/android/")) return null
        // Any exception below, such as a body that is not valid JSON, becomes a bare 400 instead
        // of reaching the caller.
        return try {
            when {
                request.path == "/api/android/wifi-direct" && request.method == "GET" ->
                    json(status(null))
                request.path == "/api/android/wifi-direct" && request.method == "PUT" ->
                    json(change(request.body))
                //Opens Android's page for this app, where the user can tick the
                // permissions Wi-Fi Direct needs, so a refused or withdrawn one is
                // put right by hand.
                request.path == "/api/android/app-settings" && request.method == "POST" -> {
                    openAppSettings()
                    json(JSONObject().put("ok", true))
                }
                else -> ApiResponse(404)
            }
        } catch (e: Exception) {
            ApiResponse(400)
        }
    }

    /** Instates or withdraws the setting from `{"enabled": bool}`. */
    private fun change(body: ByteArray): JSONObject {
        // An oversized body still gets a 200 reply, carrying result "bad request" next to the
        // current status.
        if (body.size > 1024) return status("bad request")
        val request = JSONObject(String(body, Charsets.UTF_8))
        // A missing or non-boolean "enabled" counts as false, so an empty object switches the
        // setting off.
        val enable = request.optBoolean("enabled", false)
        val context = activity.applicationContext

        if (!enable) {
            WifiDirectSetting.setEnabled(context, false)
            NodeService.wifiDirectChanged(context)
            return status(null)
        }
        if (!WifiDirectSetting.supported(context)) return status("unsupported")

        var asked: String? = null
        if (!WifiDirectSetting.permitted(context)) {
            //Asks, then checks again; when Android has no rationale to show for any
            // of the permissions, it will not ask again and the refusal is "blocked".
            askPermission()
            if (!WifiDirectSetting.permitted(context)) {
                // Example: the user denies and Android offers a rationale for none of the listed
                // permissions, so the reply says "blocked". If it would show one for at least one
                // permission, the reply says "refused".
                val blocked = WifiDirectSetting.permissionsToAsk().none {
                    activity.shouldShowRequestPermissionRationale(it)
                }
                return status(if (blocked) "blocked" else "refused")
            }
            asked = "granted"
        }

        //Permission decided; whether Wi-Fi is on is not checked here.
        WifiDirectSetting.setEnabled(context, true)
        NodeService.wifiDirectChanged(context)
        return status(asked)
    }

    /**
     * Registered during construction, as the activity-result API requires before the activity is
     * started. The callback ignores the grant map and only releases the waiting thread, which then
     * re-reads the permissions itself.
     */
    private val ask: ActivityResultLauncher<Array<String>> = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { pending.getAndSet(null)?.countDown() }

    /** Asks for the missing permissions and returns once the user has answered,
     *  or after two minutes. */
    private fun askPermission() {
        // Blocks the calling thread, so the caller must not be on the main thread, because the
        // launch and its result both need the main looper.
        val latch = CountDownLatch(1)
        // When another request already holds the slot, this returns at once without waiting, and
        // the caller's re-check decides the outcome.
        if (!pending.compareAndSet(null, latch)) return
        main.post {
            try {
                ask.launch(WifiDirectSetting.permissionsToAsk())
            } catch (e: Exception) {
                pending.getAndSet(null)?.countDown()
            }
        }
        latch.await(120, TimeUnit.SECONDS)
        // Clears the slot after a timeout. The compare leaves a newer request's latch in place.
        pending.compareAndSet(latch, null)
    }

    /** Opens Android's detail page for this app on the UI thread. */
    private fun openAppSettings() {
        main.post {
            try {
                // A device with no screen for this intent is ignored, and the POST still answers
                // ok.
                activity.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.packageName, null)
                    )
                )
            } catch (e: ActivityNotFoundException) {}
        }
    }

    /** The setting with the checks behind it, the outcome of a change when there is
     *  one, and the state from the setting's stored status. */
    private fun status(result: String?): JSONObject {
        val context = activity.applicationContext
        return JSONObject()
            .put("supported", WifiDirectSetting.supported(context))
            .put("enabled", WifiDirectSetting.isEnabled(context))
            .put("permitted", WifiDirectSetting.permitted(context))
            .put("needsLocation", Build.VERSION.SDK_INT < 33)
            .put("locationOn", WifiDirectSetting.locationOk(context))
            .put("wifiOn", WifiDirectSetting.wifiOn(context))
            .apply {
                // A null result leaves the key out. "state" comes from the stored status, capped
                // at 200 characters.
                if (result != null) put("result", result)
                WifiDirectSetting.readStatus(context)?.let { status ->
                    put(
                        "state",
                        status.optString("state").take(200)
                    )
                }
            }
    }

    private fun json(obj: JSONObject) =
        ApiResponse(200, mapOf("content-type" to "application/json"), obj.toString().toByteArray(Charsets.UTF_8))
}
