/*
 * Checks MainActivity without Health Connect installed: the page loads from assets with JavaScript
 * on, the app warns that Health Connect is missing, and back navigation goes through the WebView's
 * history before finishing.
 */
package com.david.hydroflux

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The activity is built when JUnit creates the test instance, so each test gets its own
     * launched activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webview)

    @Test
    fun launchLoadsThePageWithTheBridgeAndReportsNoHealthConnect() {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        // HealthConnectStandIn was not installed, so the app finds no Health Connect.
        assertEquals("Health Connect Unavailable on this device", ShadowToast.getTextOfLatestToast())
        (shadowOf(webView).getJavascriptInterface("HydroFluxNative") as MainActivity.WebAppInterface).requestHealthPermissions()
        assertEquals("Health Client Not Init", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackInTheWebViewWhileItHasHistoryThenFinishes() {
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        // The count is still 1: without history, the press finishes the activity instead of
        // calling goBack.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }
}
