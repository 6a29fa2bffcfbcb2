// Stands in for the phone's Health Connect service, which Robolectric lacks: it publishes the
// "healthconnect" system service and answers HealthConnectManager.aggregate from the records put into it.
package stubs

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.HealthPermissions
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.SleepSessionRecord
import android.health.connect.datatypes.StepsRecord
import android.os.OutcomeReceiver
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager

object HealthConnectStandIn {
    class Steps(val count: Long, val start: Instant, val end: Instant)
    class Sleep(val start: Instant, val end: Instant)

    val steps = mutableListOf<Steps>()
    val sleep = mutableListOf<Sleep>()

    /** Makes Health Connect available, empty, to the app that starts next. */
    fun install() {
        steps.clear()
        sleep.clear()
        /**
         * The binder is the AIDL Default, whose methods do nothing and return defaults, so only
         * aggregate, shadowed below, yields data.
         */
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, IHealthConnectService.Default())
    }
}

@Implements(HealthConnectManager::class)
class ShadowHealthConnectManager {
    @Implementation
    fun <T> aggregate(
        request: AggregateRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>
    ) {
        val range = request.timeRangeFilter as TimeInstantRangeFilter
        fun inRange(start: Instant, end: Instant) = start >= range.startTime && end <= range.endTime
        val granted = grantedPermissions()
        val results = HashMap<Int, AggregateResult<*>>()
        for (type in request.aggregationTypes) {
            // Only the steps total and the sleep duration total are handled here. Other
            // aggregation types are skipped and missing from the response, though Health Connect
            // offers many more.
            val (permission, values) = when (type) {
                StepsRecord.STEPS_COUNT_TOTAL -> HealthPermissions.READ_STEPS to
                    HealthConnectStandIn.steps.filter { inRange(it.start, it.end) }.map { it.count }
                SleepSessionRecord.SLEEP_DURATION_TOTAL -> HealthPermissions.READ_SLEEP to
                    HealthConnectStandIn.sleep.filter { inRange(it.start, it.end) }.map { Duration.between(it.start, it.end).toMillis() }
                else -> continue
            }
            if (permission !in granted) {
                val error = HealthConnectException(HealthConnectException.ERROR_SECURITY, "Caller doesn't hold $permission")
                executor.execute { callback.onError(error) }
                return
            }
            if (values.isNotEmpty()) results[type.aggregationTypeIdentifier] = AggregateResult(values.sum()).setDataOrigins(emptyList())
        }
        val response = AggregateRecordsResponse<T>(results)
        executor.execute { callback.onResult(response) }
    }

    /** The app's runtime grants, as the package manager keeps them. */
    private fun grantedPermissions(): List<String> {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        val flags = info.requestedPermissionsFlags ?: return emptyList()
        return info.requestedPermissions.filterIndexed { i, _ -> flags[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0 }
    }
}
