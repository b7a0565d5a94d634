/*
 * Helpers for location code: a flow wrapper that fails when no first item arrives in time, a check
 * for a usable network location source, a builder for failed Location results, and a conversion
 * from Location to LocationInfo. LocationProvider uses hasNetworkLocation to choose its provider
 * and quality.
 */
package app.location

import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.location.LocationManagerCompat
import app.model.LocationError
import app.model.LocationInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Only the first emission is timed, and later items pass through with no deadline. If upstream
 * completes without emitting, the wait still runs until the timeout, and then the failure is sent.
 */
fun <T> Flow<Result<T>>.withTimeout(timeoutMillis: Long): Flow<Result<T>> =
    channelFlow {
        // Holds the first item once upstream has emitted
        var firstItem: Result<T>? = null
        val job = launch {
            collect { item ->
                if (firstItem == null) {
                    firstItem = item
                }
                send(item)
            }
        }

        // Polls the shared firstItem every 10 ms. A failure Result also counts as a first item, so
        // it ends the wait.
        withTimeoutOrNull(timeoutMillis) {
            // Wait for first item to be collected
            while (firstItem == null) {
                delay(10)
            }
        } ?: run {
            // Timeout occurred - send an error result
            send(
                Result.failure(
                    LocationError.Timeout("Location request timed out before first emission")
                )
            )
            // Stops collecting upstream so that no items follow the timeout failure.
            job.cancel()
        }
    }

/**
 * Returns true only when the network provider exists and the active network reports Wi-Fi,
 * cellular, VPN or, from API 26, Wi-Fi Aware transport. No active network or no capabilities gives
 * false.
 */
fun hasNetworkLocation(
    locationManager: LocationManager,
    connectivityManager: ConnectivityManager
): Boolean {
    if (!LocationManagerCompat.hasProvider(locationManager, LocationManager.NETWORK_PROVIDER)) {
        return false
    }

    // Check actual network connectivity
    val network = connectivityManager.activeNetwork ?: return false
    val capabilities =
        connectivityManager.getNetworkCapabilities(network) ?: return false

    // Check for WiFi, Cellular, VPN or Wi-Fi Aware
    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
        (SdkVersionProvider.sdkInt() >= Build.VERSION_CODES.O &&
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE))
}

fun failureResult(
    permanent: Boolean,
    message: String
): Result<Location> =
    Result.failure(
        LocationError.JvmError(
            permanent,
            message
        )
    )

fun Location.toLocationInfo(
    horizontalAccuracy: Float? = null,
    verticalAccuracy: Float? = null,
    bearingAccuracy: Float? = null
): LocationInfo {
    // Bearing stays null unless the fix carries one, so a missing bearing is not reported as zero.
    val locationBearing = if (hasBearing()) bearing else null
    return LocationInfo(
        latitude,
        longitude,
        altitude,
        accuracy,
        if (SdkVersionProvider.sdkInt() >= Build.VERSION_CODES.O) {
            verticalAccuracyMeters
        } else {
            null
        },
        locationBearing ?: -1f,
        speed,
        time,
        horizontalAccuracy,
        verticalAccuracy,
        bearingAccuracy,
        locationBearing
    )
}
