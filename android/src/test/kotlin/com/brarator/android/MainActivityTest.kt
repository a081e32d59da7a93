package com.brarator.android

import android.content.pm.PackageInfo
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndLoadsTheUiIntoTheWebView() {
        // Robolectric reports no WebView package; a current one lets MainActivity take the WebView path.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.6099.43" })
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val content = controller.get().findViewById<ViewGroup>(android.R.id.content)!!
            val webView = content.getChildAt(0) as WebView
            assertEquals("https://appassets.androidplatform.net/", shadowOf(webView).lastLoadedUrl)
        }
    }
}
