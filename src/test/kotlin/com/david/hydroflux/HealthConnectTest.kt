/*
 * Drives MainActivity under Robolectric with HealthConnectStandIn installed and checks the calls
 * the app makes to window.updateHealthData on its page. Each test starts with launch, which sets
 * the local hour through the default time zone, empties the records and grants permissions before
 * the activity is built. Records are then added relative to now, and pageCall idles the main
 * looper until a new page call appears. The activity, web and bridge getters reread controller, so
 * they follow a relaunch.
 */
package com.david.hydroflux

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import android.webkit.WebView
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.HealthConnectStandIn

@RunWith(RobolectricTestRunner::class)
class HealthConnectTest {
    private val both = arrayOf("android.permission.health.READ_STEPS", "android.permission.health.READ_SLEEP")
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val now = Instant.now()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val web get() = shadowOf(activity.findViewById<WebView>(R.id.webview))
    private val bridge get() = web.getJavascriptInterface("HydroFluxNative") as MainActivity.WebAppInterface

    /** Starts the app with Health Connect present, at the given local hour, holding the given grants. */
    private fun launch(hour: Int, vararg granted: String) {
        // This is a whole-hour UTC offset in -12..+11 that makes the local hour equal hour, with
        // the minutes left as the clock has them. At UTC 20:xx and hour 14, floorMod(14-20+12, 24)
        // = 6, and minus 12 gives UTC-6, which reads 14:xx.
        val offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).hour + 12, 24) - 12
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)))
        // This comes before the build so the app finds the service at startup, and it also clears
        // records from an earlier launch.
        HealthConnectStandIn.install()
        granted.forEach(::grant)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        looper.idle()
    }

    private fun grant(permission: String) = app.packageManager.grantRuntimePermission(app.packageName, permission, Process.myUserHandle())

    private fun hoursAgo(hours: Double) = now.minusSeconds((hours * 3600).toLong())

    /** Runs the main looper until the app hands the page new data, and returns that call, or null. */
    private fun pageCall(previous: String? = null): String? {
        repeat(200) {
            looper.idle()
            // A repeat of the previous call is not taken as new.
            web.lastEvaluatedJavascript?.takeIf { it != previous }?.let { return it }
            // idle runs only tasks already due; the pause lets results that come later still
            // arrive, for up to 200 rounds.
            Thread.sleep(10)
        }
        return null
    }

    /** Health Connect's permission screen answers the request that the app launched. */
    private fun answerPermissionRequest(result: Int) {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        assertEquals(both.toSet(), asked.toSet())
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size) { result })
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
    }

    @Test
    fun syncHandsThePageTodaysStepsAndLastNightsSleep() {
        launch(14, *both)
        // At 14:xx local, these two fall today and sum to 2000, while the 5000 steps 16 hours ago
        // lie in yesterday evening and are left out.
        HealthConnectStandIn.steps += HealthConnectStandIn.Steps(1200, hoursAgo(3.0), hoursAgo(2.0))
        HealthConnectStandIn.steps += HealthConnectStandIn.Steps(800, hoursAgo(1.0), hoursAgo(0.5))
        HealthConnectStandIn.steps += HealthConnectStandIn.Steps(5000, hoursAgo(16.0), hoursAgo(15.0))
        // The shadow aggregate counts only records wholly inside the range asked for. This session
        // gives 7.5 hours, and the total shows that the 4-hour one below is not wholly inside.
        HealthConnectStandIn.sleep += HealthConnectStandIn.Sleep(hoursAgo(22.0), hoursAgo(14.5))
        HealthConnectStandIn.sleep += HealthConnectStandIn.Sleep(hoursAgo(30.0), hoursAgo(26.0))
        bridge.triggerSync()
        assertEquals("window.updateHealthData(2000, 7.5)", pageCall())
    }

    @Test
    fun syncWithoutPermissionsReportsTheStepsErrorAndZeros() {
        launch(14)
        HealthConnectStandIn.steps += HealthConnectStandIn.Steps(1200, hoursAgo(3.0), hoursAgo(2.0))
        bridge.triggerSync()
        // The shadow aggregate fails the steps total for lack of READ_STEPS, so the 1200 steps
        // never arrive.
        assertEquals("window.updateHealthData(0, 0.0)", pageCall())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Steps Error: "))
    }

    @Test
    fun connectWithAllPermissionsSyncsWithoutAsking() {
        launch(14, *both)
        bridge.requestHealthPermissions()
        assertEquals("window.updateHealthData(0, 0.0)", pageCall())
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun connectAsksForMissingPermissionsAndActsOnTheAnswer() {
        launch(14)
        bridge.requestHealthPermissions()
        looper.idle()
        answerPermissionRequest(PackageManager.PERMISSION_DENIED)
        assertEquals("Denied. Opening Settings...", ShadowToast.getTextOfLatestToast())
        assertEquals("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS", shadowOf(activity).nextStartedActivity.action)

        bridge.requestHealthPermissions()
        looper.idle()
        // These are granted before answering, since the shadow aggregate reads these grants when
        // it runs.
        both.forEach(::grant)
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED)
        // The sync after a grant waits 500 ms: nothing has arrived at 499, and it comes one
        // millisecond later.
        looper.idleFor(Duration.ofMillis(499))
        assertNull(pageCall())
        looper.idleFor(Duration.ofMillis(1))
        assertEquals("window.updateHealthData(0, 0.0)", pageCall())
    }

    @Test
    fun morningCheckSyncsBetweenSixAndElevenEveryThirtyMinutesUntilDestroyed() {
        launch(8, *both)
        val first = pageCall()
        assertEquals("window.updateHealthData(0, 0.0)", first)
        HealthConnectStandIn.steps += HealthConnectStandIn.Steps(300, hoursAgo(1.0), hoursAgo(0.5))
        // 8:xx plus 30 minutes is still inside the 6 to 11 window, so the repeat picks up the 300
        // steps.
        looper.idleFor(Duration.ofMinutes(30))
        assertEquals("window.updateHealthData(300, 0.0)", pageCall(first))
        controller.destroy()
        looper.idle()
        // ZERO means the main looper has nothing queued, so destroying the activity stopped the
        // repeating check.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)

        launch(14, *both)
        looper.idleFor(Duration.ofMinutes(30))
        assertNull(pageCall())
    }
}
