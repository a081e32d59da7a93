package com.brarator.android

import android.content.ComponentName
import android.content.pm.PackageInfo
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndLoadsTheUiIntoTheWebView() {
        // Robolectric reports no WebView package; a current one lets MainActivity take the WebView path.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.6099.43" })
        // What the system hands RemoteApi when it binds NodeService (the node itself is not started here).
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, NodeService::class.java), NodeApiBinder { null })
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val content = controller.get().findViewById<ViewGroup>(android.R.id.content)!!
            val webView = content.getChildAt(0) as WebView
            assertEquals("https://appassets.androidplatform.net/", shadowOf(webView).lastLoadedUrl)
        }
    }
}
