/*
 * Launches the app's launcher activity with HealthConnectStandIn installed, then prints each toast
 * and each new page call it produces over about a second.
 */
package com.david.hydroflux

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.HealthConnectStandIn

/** The README's start, not a test: launches the app as the launcher would and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        HealthConnectStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        // The launcher intent comes from the manifest, so this starts whichever activity it names.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val web = shadowOf(Robolectric.buildActivity(type, intent).setup().get().findViewById<WebView>(R.id.webview))
        println("Launched ${type.simpleName}; WebView loaded ${web.lastLoadedUrl}")
        var toasts = 0
        var page: String? = null
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            // Comparing counts prints each burst of toasts once, but only the latest text from it.
            if (ShadowToast.shownToastCount() > toasts) println("Toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            // A page call is printed only when it differs from the last one printed.
            web.lastEvaluatedJavascript?.takeIf { it != page }?.let { page = it; println("Page call: $it") }
            Thread.sleep(10)
        }
    }
}
