/*
 * Robolectric tests of LocationProvider and its top-level helpers against shadowed LocationManager
 * and ConnectivityManager services. Each test prepares the shadows with cached fixes, network
 * transports or provider removal. It then calls the provider and checks both the result and the
 * listeners or requests still registered with the shadow. Asynchronous requests are started with
 * async and advanced with runCurrent before a fix is delivered, so the provider is waiting when
 * the fix arrives. The flow timeout, the failure wrapping and the Location conversion are tested
 * directly, without a provider.
 */
package app.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationRequestCompat
import app.model.LocationError
import app.model.LocationInfo
import app.model.LocationRequestOptions
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val connectivityManager =
        app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val provider = LocationProvider(locationManager, connectivityManager)
    /**
     * Cached fixes up to 5000 ms old count, a current fix has a 1000 ms deadline, updates come
     * every 2000 ms and at most every 500 ms.
     */
    private val options = LocationRequestOptions(true, 5000, 1000, 2000, 500)

    /**
     * Only the wall-clock time is set back by ageMillis; elapsedRealtimeNanos stays at the current
     * value.
     */
    private fun fix(source: String, ageMillis: Long) =
        Location(source).apply {
            time = System.currentTimeMillis() - ageMillis
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }

    private fun deliver(location: Location) {
        shadowOf(locationManager).simulateLocation(location)
        // Runs two seconds of main-looper time, the same length as the 2000 ms update period in
        // options.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /**
     * Replaces the active network's capabilities with a fresh object that holds only the given
     * transport.
     */
    private fun transport(type: Int) = shadowOf(connectivityManager).setNetworkCapabilities(
        connectivityManager.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(type) }
    )

    @Test
    fun currentLocationTakesTheNewerFreshCachedFix() = runTest {
        // Both cached fixes are under the 5000 ms limit: GPS is 3000 ms old and network 1000 ms.
        // The newer network fix must win, and assertSame checks it is the same instance.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 3000))
        val network = fix("network", 1000)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network)

        assertSame(network, provider.requestCurrentLocation(options))
    }

    @Test
    fun currentLocationIgnoresAStaleFixAndUnregistersAfterTheFirstFix() = runTest {
        // 6000 ms exceeds the 5000 ms limit, so the request must wait for a delivered fix.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 6000))
        val request = async { provider.requestCurrentLocation(options) }
        runCurrent()
        val fresh = fix(LocationManager.FUSED_PROVIDER, 0)
        deliver(fresh)

        assertEquals(fresh.time, request.await().time)
        // An empty listener list shows the single-fix request unregistered once it had its answer.
        assertTrue(shadowOf(locationManager).locationUpdateListeners.isEmpty())
    }

    @Test
    fun currentLocationTimesOutAndUnregisters() = runTest {
        // Nothing is delivered, so the 1000 ms deadline passes on virtual time.
        val request = async { runCatching { provider.requestCurrentLocation(options) } }
        runCurrent()
        // While waiting, the request holds exactly one listener.
        assertEquals(1, shadowOf(locationManager).locationUpdateListeners.size)

        val error = request.await().exceptionOrNull()
        assertTrue(error is LocationError.Timeout)
        // The coroutine timeout is kept as the cause inside LocationError.Timeout.
        assertTrue(error?.cause is TimeoutCancellationException)
        assertTrue(shadowOf(locationManager).locationUpdateListeners.isEmpty())
    }

    @Test
    fun updatesStartWithTheCachedFixAndStopOnRemove() {
        val received = mutableListOf<Location>()
        val listener = LocationListenerCompat { received.add(it) }
        val cached = fix("gps", 1000)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, cached)

        // The cached fix reaches the listener at once, before any delivery.
        provider.requestUpdates(options, listener)
        assertEquals(listOf(cached), received)
        val request = shadowOf(locationManager).getLocationRequests(LocationManager.FUSED_PROVIDER).single()
        // updatePeriod becomes intervalMillis and fastestInterval becomes minUpdateIntervalMillis.
        assertEquals(2000, request.intervalMillis)
        assertEquals(500, request.minUpdateIntervalMillis)
        deliver(fix(LocationManager.FUSED_PROVIDER, 0))
        assertEquals(2, received.size)

        provider.removeUpdates(listener)
        // After removeUpdates the count stays at the two fixes already received.
        deliver(fix(LocationManager.FUSED_PROVIDER, 0))
        assertEquals(2, received.size)
    }

    @Test
    fun providerAndQualityFollowNetworkAndAccuracy() {
        // Quality is high only with both high accuracy and a network, balanced with exactly one,
        // and low power with neither.
        val cases = listOf(
            Triple(true, true, LocationRequestCompat.QUALITY_HIGH_ACCURACY),
            Triple(false, true, LocationRequestCompat.QUALITY_BALANCED_POWER_ACCURACY),
            Triple(true, false, LocationRequestCompat.QUALITY_BALANCED_POWER_ACCURACY),
            Triple(false, false, LocationRequestCompat.QUALITY_LOW_POWER)
        )
        for ((highAccuracy, network, quality) in cases) {
            // Ethernet counts as no network here and Wi-Fi as a network, matching
            // hasNetworkLocation's test below.
            transport(if (network) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_ETHERNET)
            val listener = LocationListenerCompat { }
            provider.requestUpdates(options.copy(isHighAccuracy = highAccuracy), listener)

            // With a network the request goes to the fused provider, otherwise to GPS.
            val name = if (network) LocationManager.FUSED_PROVIDER else LocationManager.GPS_PROVIDER
            assertEquals(quality, shadowOf(locationManager).getLocationRequests(name).single().quality)
            // Removing each case's listener leaves just one request for the next case's single().
            provider.removeUpdates(listener)
        }
    }

    @Test
    fun withTimeoutPassesItemsOrFailsWhenNoFirstItemComes() = runTest {
        val items = listOf(Result.success(1), Result.success(2))
        // Items that arrive in time pass through unchanged and in order.
        assertEquals(items, flowOf(*items.toTypedArray()).withTimeout(100).toList())

        // The first item comes at 200 ms, after the 100 ms limit, so the flow yields one failed
        // Result instead of throwing.
        val late = flow {
            delay(200)
            emit(Result.success(3))
        }.withTimeout(100).toList()
        assertTrue(late.single().exceptionOrNull() is LocationError.Timeout)
    }

    @Test
    fun hasNetworkLocationNeedsTheProviderAndAnActiveUsableNetwork() {
        transport(NetworkCapabilities.TRANSPORT_WIFI)
        assertTrue(hasNetworkLocation(locationManager, connectivityManager))
        transport(NetworkCapabilities.TRANSPORT_ETHERNET)
        assertFalse(hasNetworkLocation(locationManager, connectivityManager))
        // Wi-Fi Aware counts as usable, like Wi-Fi.
        transport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
        assertTrue(hasNetworkLocation(locationManager, connectivityManager))
        // Without the network provider the answer is false even though a usable transport is still
        // set.
        shadowOf(locationManager).removeProvider(LocationManager.NETWORK_PROVIDER)
        assertFalse(hasNetworkLocation(locationManager, connectivityManager))
    }

    @Test
    fun failureResultCarriesPermanenceAndMessage() {
        val error = failureResult(true, "denied").exceptionOrNull() as LocationError.JvmError
        assertTrue(error.permanent)
        assertEquals("denied", error.message)
    }

    @Test
    fun toLocationInfoCopiesTheFixAndLeavesAMissingBearingNull() {
        val location = Location("gps").apply {
            latitude = 1.0
            longitude = 2.0
            altitude = 3.0
            accuracy = 4f
            verticalAccuracyMeters = 5f
            speed = 6f
            time = 7
        }
        // The expected heading of -1f is what the conversion reports when the fix has no bearing.
        // horizontalAccuracy (8f) and bearingAccuracy (9f) come from the arguments, while
        // verticalAccuracy and bearing stay null.
        assertEquals(
            LocationInfo(1.0, 2.0, 3.0, 4f, 5f, -1f, 6f, 7, 8f, null, 9f, null),
            location.toLocationInfo(horizontalAccuracy = 8f, bearingAccuracy = 9f)
        )
    }
}
