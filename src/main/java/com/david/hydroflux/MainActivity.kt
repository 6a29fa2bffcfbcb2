/*
 * Hosts a local HTML page in a WebView and feeds it today's step count and the last 24 hours of
 * sleep from Health Connect. The page calls native code through the object registered as
 * HydroFluxNative, either to request read permissions or to ask for a sync. Native code answers by
 * calling window.updateHealthData with the two numbers. A main-looper timer also starts a sync
 * every 30 minutes during the morning. The Health Connect client is created once in onCreate and
 * shared by every entry point, and each entry point skips its work if the client was never
 * created.
 */
package com.david.hydroflux

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.lifecycle.lifecycleScope

import java.time.Instant
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FragmentActivity() {

    private lateinit var myWebView: WebView
    private lateinit var healthConnectClient: HealthConnectClient
    /**
     * Shared by the periodic check and onDestroy, so that clearing it stops the timer loop.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The read permissions for steps and sleep sessions. Both must be granted before a sync is
     * attempted.
     */
    private val PERMISSIONS = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class)
    )

    /**
     * Registered as a field initializer, because result launchers must be registered before the
     * activity reaches STARTED. The callback receives the full set of currently granted
     * permissions.
     */
    private val requestPermissions: ActivityResultLauncher<Set<String>> = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        if (granted.containsAll(PERMISSIONS)) {
            if (::healthConnectClient.isInitialized) {
                // Syncs 500 ms after permissions are granted. A fresh interface object works on
                // the same activity state because it is an inner class.
                Handler(Looper.getMainLooper()).postDelayed({ WebAppInterface(this).triggerSync() }, 500)
            }
        } else {
            val missing = PERMISSIONS - granted
            Toast.makeText(this, "Denied. Opening Settings...", Toast.LENGTH_LONG).show()
            // If the Health Connect settings screen cannot be started, the fallback opens this
            // app's system details page instead.
            try {
                val intent = Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS")
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "Could not open Health Settings", Toast.LENGTH_SHORT).show()
                val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$packageName")
                }
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        myWebView = findViewById(R.id.webview)
        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.domStorageEnabled = true
        myWebView.settings.allowFileAccess = true
        myWebView.settings.allowFileAccessFromFileURLs = true
        myWebView.settings.allowUniversalAccessFromFileURLs = true
        myWebView.webViewClient = WebViewClient()
        myWebView.webChromeClient = WebChromeClient()
        myWebView.addJavascriptInterface(WebAppInterface(this), "HydroFluxNative")
        myWebView.loadUrl("file:///android_asset/index.html")

        // If the SDK is unavailable or needs an update, onCreate returns early. In that case the
        // client is never set and the periodic check never starts.
        val availabilityStatus = HealthConnectClient.getSdkStatus(this)
        if (availabilityStatus == HealthConnectClient.SDK_UNAVAILABLE) {
            Toast.makeText(this, "Health Connect Unavailable on this device", Toast.LENGTH_LONG).show()
            return
        }
        
        if (availabilityStatus == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED) {
            Toast.makeText(this, "Health Connect Update Required", Toast.LENGTH_LONG).show()
            return
        }

        // If creation throws, the client stays uninitialized. The timer still starts, but every
        // sync returns immediately.
        try {
            healthConnectClient = HealthConnectClient.getOrCreate(this)
        } catch (e: Exception) { e.printStackTrace() }

        // Start Periodic Auto-Sync (6am - 11am window)
        startPeriodicCheck()
    }

    // Loop on the main looper; keeps running until the activity is destroyed
    private fun startPeriodicCheck() {
        val runnable = object : Runnable {
            override fun run() {
                val calendar = Calendar.getInstance()
                val hour = calendar.get(Calendar.HOUR_OF_DAY)
                
                // Window: 6am (6) to 11am (11)
                if (hour in 6..10) {
                    WebAppInterface(this@MainActivity).triggerSync()
                }
                
                // Check again in 30 minutes
                handler.postDelayed(this, 30 * 60 * 1000)
            }
        }
        // Posts the first run right away. Each later run reschedules itself after 1,800,000 ms.
        handler.post(runnable)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back navigation walks the page's history first and only leaves the activity when no
        // history is left.
        if (myWebView.canGoBack()) {
            myWebView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Its public methods are exposed to page JavaScript. They can be called off the main thread,
     * which is why UI work is wrapped in runOnUiThread.
     */
    inner class WebAppInterface(private val activity: MainActivity) {
        
        @JavascriptInterface
        fun requestHealthPermissions() {
            runOnUiThread {
                if (!this@MainActivity::healthConnectClient.isInitialized) {
                    Toast.makeText(activity, "Health Client Not Init", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                // Sync right away if everything is granted, otherwise ask for the permissions
                activity.lifecycleScope.launch {
                    try {
                        // If reading the granted set fails, the coroutine ends quietly, without
                        // prompting and without syncing.
                        val granted: Set<String> = try {
                            healthConnectClient.permissionController.getGrantedPermissions()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            return@launch
                        }

                        if (granted.containsAll(PERMISSIONS)) {
                            triggerSync()
                        } else {
                            try {
                                // Its result arrives in the requestPermissions callback, which
                                // either syncs or opens settings.
                                requestPermissions.launch(PERMISSIONS)
                            } catch (e: Exception) {
                                 Toast.makeText(activity, "Launch Error: ${e.message ?: "Unknown"}", Toast.LENGTH_LONG).show()
                                 e.printStackTrace()
                            }
                        }
                    } catch (e: Exception) { e.printStackTrace() }
                }
            }
        }
        
        @JavascriptInterface
        fun triggerSync() {
            if (!this@MainActivity::healthConnectClient.isInitialized) return
            
            activity.lifecycleScope.launch {
                // Both aggregate reads and the result building run on the IO dispatcher. The
                // JavaScript call is posted back to the main thread.
                withContext(Dispatchers.IO) { // Background Thread
                    try {
                        if (!this@MainActivity::healthConnectClient.isInitialized) {
                            healthConnectClient = HealthConnectClient.getOrCreate(activity.applicationContext)
                        }
                    } catch (e: Exception) { e.printStackTrace() }

                    // Local midnight in the device's default zone. At 09:30 local time, steps are
                    // counted from 00:00 to 09:30.
                    val start = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).toInstant()
                    val end = Instant.now()
                    
                    var steps: Long = 0
                    try {
                        val response = healthConnectClient.aggregate(
                            AggregateRequest(
                                metrics = setOf(StepsRecord.COUNT_TOTAL),
                                timeRangeFilter = TimeRangeFilter.between(start, end)
                            )
                        )
                        // A missing aggregate, such as no step records today, is reported as 0.
                        steps = response[StepsRecord.COUNT_TOTAL] ?: 0L
                    } catch (e: Exception) {
                        e.printStackTrace()
                        val errMsg = e.message ?: "Unknown Error"
                        runOnUiThread { Toast.makeText(activity, "Steps Error: $errMsg", Toast.LENGTH_LONG).show() }
                        // On failure the page still receives 0 steps, so a sleep value can be
                        // delivered without a step count.
                        steps = 0
                    }

                    var sleepHours = 0.0
                    try {
                         // Last 24h window
                        val response = healthConnectClient.aggregate(
                            AggregateRequest(
                                metrics = setOf(SleepSessionRecord.SLEEP_DURATION_TOTAL),
                                timeRangeFilter = TimeRangeFilter.between(end.minus(24, ChronoUnit.HOURS), end)
                            )
                        )
                        val duration = response[SleepSessionRecord.SLEEP_DURATION_TOTAL]
                        if (duration != null) {
                            // Only whole seconds are used. For example, 27000 s becomes 7.5 hours.
                            sleepHours = duration.seconds / 3600.0
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        sleepHours = 0.0
                    }

                    runOnUiThread {
                        // Skips the JavaScript call if the activity went away while the reads were
                        // still running.
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            try {
                                // Both values are written into the script as Kotlin number
                                // literals, for example window.updateHealthData(4210, 7.5).
                                myWebView.evaluateJavascript("window.updateHealthData($steps, $sleepHours)", null)
                            } catch (e: Exception) { e.printStackTrace() }
                        }
                    }
                }
            }
        }
    }
}
