/*
 * Uses the library as an app would, with Robolectric's LocationManager playing the device. Not a
 * test: run it alone with `mvn -B test -Dtest=LocationExample`.
 */
package app.example

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import androidx.core.location.LocationListenerCompat
import app.location.LocationProvider
import app.location.toLocationInfo
import app.model.LocationRequestOptions
import kotlinx.coroutines.async
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationExample {
    /**
     * Robolectric's application context, whose LocationManager is replaced by a shadow that this
     * example drives by hand.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * The shadow stands in for the device: it holds last known fixes and pushes simulated fixes to
     * registered listeners.
     */
    private val device = shadowOf(locationManager)

    private fun fix(latitude: Double) = Location(LocationManager.FUSED_PROVIDER).apply {
        this.latitude = latitude
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * Pushes one fix, then runs the main looper's queued tasks and moves its clock on one second,
     * so listeners posted there get the fix before the next step.
     */
    private fun deliver(latitude: Double) {
        device.simulateLocation(fix(latitude))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun run() = runTest {
        val provider = LocationProvider(
            locationManager,
            app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        )
        // High accuracy, cached fixes usable up to 5000 ms old, a 10_000 ms deadline for a current
        // fix, and a 1000 ms update period.
        val options = LocationRequestOptions(true, 5000, 10_000, 1000)
        // A zero cache age makes any earlier fix too old, such as the one from step 1.
        val uncached = options.copy(locationTimeout = 0)

        // Step 1 is answered from the last known GPS fix, with no delivery needed.
        device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1.0))
        println("1. cached: " + provider.requestCurrentLocation(options).toLocationInfo())

        // async does not start the request until runCurrent runs it up to its first suspension.
        // The request must be waiting before deliver pushes latitude 2.0, or the fix would arrive
        // before it is waiting.
        val fresh = async { provider.requestCurrentLocation(uncached) }
        runCurrent()
        deliver(2.0)
        println("2. fresh: " + fresh.await().toLocationInfo())

        val updates = mutableListOf<Location>()
        val listener = LocationListenerCompat {
            updates.add(it)
            println("3. update: " + it.toLocationInfo())
        }
        // Each deliver below should reach this listener once.
        provider.requestUpdates(uncached, listener)
        deliver(3.0)
        deliver(4.0)
        provider.removeUpdates(listener)
        // This fix comes after removeUpdates, so the count printed next shows whether the listener
        // still received updates.
        deliver(5.0)
        println("3. after removeUpdates and one more fix: ${updates.size} updates")

        // No fix is delivered, so the request can end only at its 10_000 ms deadline. runTest
        // skips that wait on virtual time, and runCatching keeps the error so that await returns
        // it instead of throwing.
        val late = async { runCatching { provider.requestCurrentLocation(uncached) } }
        println("4. timeout: " + late.await().exceptionOrNull()?.message)
    }
}
