/*
 * Hosts the web UI in a WebView whose requests go through UiBridge, and starts the node service;
 * if the system WebView's major version is too low, it shows a plain text notice instead. onCreate
 * configures the WebView, navigation filter, renderer-crash recovery, file picker and back
 * handling, then loads the local origin or restores saved state. Alongside this, it asks once each
 * for notification permission, a battery-optimization exemption and exact-alarm access. Two flags
 * order the last two prompts so that only one prompt or Settings screen is in front at a time.
 * Lifecycle callbacks report UI visibility to NodeService, and onDestroy releases the bridge, the
 * remote binding and the WebView.
 */
package com.brarator.android

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * Hosts the bundled web UI in a locked-down [WebView] whose requests are answered by the
 * local [UiBridge]. The renderer is treated as untrusted (no file:// or content:// access,
 * no external windows).
 */
class MainActivity : ComponentActivity() {

    private lateinit var webView: WebView
    private lateinit var bridge: UiBridge
    /**
     * Nullable because the fallback path returns before binding; the bridge reads it through a
     * lambda, so it sees the field's value at call time, not at construction.
     */
    private var remoteApi: RemoteApi? = null
    /**
     * Holds the WebView's callback for the file chooser in progress; each callback should receive
     * exactly one value, so the field is cleared once it is answered.
     */
    private var pendingFiles: ValueCallback<Array<Uri>>? = null

    private val pickFiles = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris ->
        pendingFiles?.onReceiveValue(uris.toTypedArray())
        // A cancelled picker yields an empty list, passed on as an empty array; clearing the field
        // stops a later chooser from answering this callback a second time.
        pendingFiles = null
    }

    // The result is not used; the request only gives the user the chance to allow notifications.
    private val askNotifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    /**
     * Created with the activity; its handle method is registered on the bridge in onCreate.
     */
    private val wifiDirectSetting = WifiDirectSettingUi(this)

    // True while the battery-optimization question is showing; the exact-alarm prompt waits for it.
    private var batteryQuestionOpen = false
    // Set when this activity sends the user into system Settings, so no further prompt is
    // stacked on top before they come back.
    private var inSystemSettings = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both prompts run before the WebView check, so they also appear over the fallback notice
        // screen.
        maybeAskForNotifications()
        maybeAskBatteryExemption()

        // A WebView too old to present the UI: show a notice instead, but still start the node.
        if (!webViewRecentEnough()) {
            val screen = TextView(this).apply {
                setPadding(48, 96, 48, 48)
                textSize = 18f
                setTextColor(0xFFFFFFFF.toInt())
                setText(R.string.webview_too_old)
            }
            setContentView(screen)
            // The node still runs without a usable UI; webView and bridge stay uninitialized on
            // this path, which is why onSaveInstanceState and onDestroy check isInitialized.
            NodeService.startFromForeground(this)
            return
        }

        // Bound before the bridge is built, so the first call through the bridge's lambda can
        // already see it.
        remoteApi = RemoteApi(applicationContext).also { it.bind() }
        bridge = UiBridge(this) { remoteApi }
        bridge.native = wifiDirectSetting::handle

        webView = WebView(this)
        setContentView(webView)

        webView.settings.apply {
            // The bundled UI is client-side code.
            javaScriptEnabled = true
            domStorageEnabled = true
            // File and content URLs are refused, so page code cannot read local files or other
            // apps' providers through the WebView.
            setAllowFileAccess(false)
            setAllowContentAccess(false)
            databaseEnabled = false
            // No web origin needs the device location.
            setGeolocationEnabled(false)
            // The local origin is HTTPS-only; mixed content is never loaded.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // No autoplaying media without a user gesture.
            mediaPlaybackRequiresUserGesture = true
            // One surface, ours: pages cannot open further windows.
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
        }
        // Safe Browsing where the WebView supports it.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
            WebSettingsCompat.setSafeBrowsingEnabled(webView.settings, true)
        }
        bridge.install(webView)

        webView.webViewClient = object : WebViewClient() {
            // Every request, including the initial page load, is offered to the bridge first; a
            // null result lets the WebView fetch the resource normally.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                bridge.intercept(request)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Only the local asset origin loads in the WebView. Web and mail links are handed
                // to the system; every other navigation is blocked.
                val uri = request.url
                return when {
                    // Returning false lets the WebView load the URL itself; only https on this
                    // exact host qualifies, so plain http to the same host falls to the next
                    // branch and leaves the app.
                    uri.scheme == "https" && uri.host == "appassets.androidplatform.net" -> false
                    uri.scheme == "https" || uri.scheme == "http" || uri.scheme == "mailto" -> {
                        // CATEGORY_BROWSABLE limits the targets to activities that accept links
                        // opened from a browser.
                        try { startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)) }
                        catch (e: ActivityNotFoundException) { /* no handler on device; stay put */ }
                        true
                    }
                    else -> true // intercept every other off-origin navigation
                }
            }
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // A dead renderer is survivable: tear the dead WebView down and recreate the
                // Activity. Returning true keeps the app process alive.
                if (view !== webView) return true // a stale WebView's late callback
                (view.parent as? ViewGroup)?.removeView(view)
                // A WebView whose renderer died cannot be reused, so it is detached from its
                // parent before being destroyed.
                view.destroy()
                // The recreated activity runs onCreate again and builds a fresh WebView, bridge
                // and clients.
                recreate()
                return true
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams,
            ): Boolean {
                // A chooser that is still waiting is answered with null, which cancels it, before
                // the new callback takes its place.
                pendingFiles?.onReceiveValue(null)
                pendingFiles = callback
                val type = params.acceptTypes.firstOrNull { it.isNotBlank() } ?: "*/*"
                // Returning true tells the WebView that the callback will be answered; when no
                // picker activity exists, the field is cleared and false is returned.
                return try { pickFiles.launch(type); true } catch (e: ActivityNotFoundException) { pendingFiles = null; false }
            }
        }

        // Back navigates within the WebView; at its start it moves the task to the background
        // instead of finishing the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // moveTaskToBack keeps the activity alive, so the page and its WebView history are
                // still there when the user returns.
                if (webView.canGoBack()) webView.goBack() else moveTaskToBack(true)
            }
        })

        // Start the node service once the WebView is attached.
        webView.post { NodeService.startFromForeground(this) }

        // A fresh launch loads the local origin; after recreation with saved state, the WebView's
        // saved state, including its history, is restored instead, or the local origin is loaded
        // when the bundle holds no WebView state.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl("https://appassets.androidplatform.net/")
        }
    }

    /** Only WebViews whose major version is at least [MIN_WEBVIEW_MAJOR] can present the UI. */
    private fun webViewRecentEnough(): Boolean {
        val pkg = WebViewCompat.getCurrentWebViewPackage(this) ?: return false
        // Takes the leading number of versionName, e.g. "120.0.6099.43" gives 120; a missing
        // package, a missing version or a non-numeric prefix counts as too old.
        val major = pkg.versionName?.substringBefore('.')?.toIntOrNull() ?: return false
        return major >= MIN_WEBVIEW_MAJOR
    }

    private fun maybeAskForNotifications() {
        // The runtime notification permission exists only on Android 13 and later; earlier
        // versions need no request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) return
        askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun maybeAskBatteryExemption() {
        val prefs = getSharedPreferences("ui", MODE_PRIVATE)
        val pm = getSystemService(PowerManager::class.java)
        if (prefs.getBoolean("askedBattery", false) || pm.isIgnoringBatteryOptimizations(packageName)) return
        // The flag is written before the dialog appears, so the question is never repeated, even
        // if the activity goes away while it is open.
        prefs.edit().putBoolean("askedBattery", true).apply()
        // Set before show, so the onResume that follows onCreate leaves the exact-alarm prompt
        // alone until this dialog is dismissed.
        batteryQuestionOpen = true
        AlertDialog.Builder(this)
            .setTitle(R.string.battery_title)
            .setMessage(R.string.battery_message)
            .setPositiveButton(R.string.battery_allow) { _, _ ->
                try {
                    startActivity(
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")),
                    )
                    // Set only after startActivity succeeds; the button handler runs before the
                    // dismiss listener, which then skips the exact-alarm prompt and leaves it to
                    // onResume after the user comes back.
                    inSystemSettings = true
                } catch (e: ActivityNotFoundException) { /* OEM w/o the intent: nothing to do */ }
            }
            // Asked only once, whatever the answer.
            .setNegativeButton(R.string.battery_later, null)
            // The exact-alarm question follows only after this one is out of the way.
            .setOnDismissListener {
                batteryQuestionOpen = false
                if (!inSystemSettings) maybeAskExactAlarms()
            }
            .show()
    }

    override fun onStart() {
        super.onStart()
        // Visibility follows onStart and onStop, so NodeService hears that the UI is hidden
        // whenever the activity leaves the screen, including while a Settings screen is on top.
        NodeService.uiVisible(this, true)
    }

    override fun onStop() {
        NodeService.uiVisible(this, false)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Back from any settings screen we sent the user to.
        inSystemSettings = false
        // onResume runs on every return to the activity, so this check repeats each time; the
        // stored flag in maybeAskExactAlarms stops it after the first prompt.
        if (!batteryQuestionOpen) maybeAskExactAlarms()
    }

    /**
     * Asks once, on Android 12+, for the "alarms & reminders" permission when exact alarms
     * cannot be scheduled yet, and records when it was asked.
     */
    private fun maybeAskExactAlarms() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // A dismiss listener can fire while the activity is finishing; no new dialog is shown
        // then.
        if (isFinishing) return
        val prefs = getSharedPreferences("ui", MODE_PRIVATE)
        if (prefs.getBoolean(PREF_ASKED_EXACT, false)) return
        // When exact alarms are already allowed, nothing is recorded, so the question can still be
        // asked later if the permission is revoked.
        if (getSystemService(AlarmManager::class.java).canScheduleExactAlarms()) return
        // Recorded before the dialog appears, so the prompt is shown at most once while the app's
        // preferences exist, even if the user never answers it.
        prefs.edit()
            .putBoolean(PREF_ASKED_EXACT, true)
            .putLong(PREF_ASKED_EXACT_AT, System.currentTimeMillis())
            .apply()
        AlertDialog.Builder(this)
            .setTitle(R.string.exact_title)
            .setMessage(R.string.exact_message)
            .setPositiveButton(R.string.exact_allow) { _, _ ->
                try {
                    startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName")))
                    // Holds back further prompts until onResume clears the flag on return.
                    inSystemSettings = true
                } catch (e: ActivityNotFoundException) { /* OEM w/o the intent: nothing to do */ }
            }
            .setNegativeButton(R.string.exact_later, null)
            .show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Skipped on the fallback screen, where no WebView was created.
        if (::webView.isInitialized) webView.saveState(outState)
    }

    override fun onDestroy() {
        // Each guard covers the fallback path where onCreate returned early; the bridge is shut
        // down first, then the remote binding is released, then the WebView is destroyed.
        if (::bridge.isInitialized) bridge.shutdown()
        remoteApi?.unbind()
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Compared against the first dotted component of the WebView package's version name.
         */
        private const val MIN_WEBVIEW_MAJOR = 100
        /**
         * Both keys live in the "ui" preferences file; PREF_ASKED_EXACT_AT holds the wall-clock
         * time in milliseconds at which the prompt was shown.
         */
        const val PREF_ASKED_EXACT = "askedExactAlarms"
        const val PREF_ASKED_EXACT_AT = "askedExactAlarmsAt"
    }
}
