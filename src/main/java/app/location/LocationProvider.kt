/*
 * Gets device locations either as one current fix or as continuous updates. Both paths first try a
 * recent cached fix, then register a listener on the main looper. Quality and provider are
 * recomputed from current connectivity on each request. A caller of requestUpdates owns the
 * listener and must pass the same instance to removeUpdates.
 */
package app.location

import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Looper
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import app.model.LocationError
import app.model.LocationRequestOptions
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume

class LocationProvider(
    private val locationManager: LocationManager,
    private val connectivityManager: ConnectivityManager
) {
    /**
     * Recomputed on every read: the fused provider is used only on API 31+ with a usable network,
     * otherwise GPS.
     */
    private val provider: String
        get() =
            when {
                hasNetworkLocation(locationManager, connectivityManager) &&
                    SdkVersionProvider.sdkInt() >= Build.VERSION_CODES.S ->
                    LocationManager.FUSED_PROVIDER

                else -> LocationManager.GPS_PROVIDER
            }

    /**
     * Example: high accuracy with a network gives high accuracy, and neither gives low power. High
     * accuracy without a network, or low accuracy with one, gives balanced.
     */
    private fun getQuality(options: LocationRequestOptions): Int {
        val hasNetwork = hasNetworkLocation(
            locationManager,
            connectivityManager
        )

        return when {
            options.isHighAccuracy && hasNetwork -> LocationRequestCompat.QUALITY_HIGH_ACCURACY

            !options.isHighAccuracy && !hasNetwork -> LocationRequestCompat.QUALITY_LOW_POWER

            else -> LocationRequestCompat.QUALITY_BALANCED_POWER_ACCURACY
        }
    }

    /**
     * Takes the newer of the GPS and network cached fixes and keeps it only if it is younger than
     * locationTimeout. For example, a fix 3000 ms old with a 5000 ms limit is returned, but one
     * 6000 ms old gives null.
     */
    private fun getLastLocation(options: LocationRequestOptions): Location? {
        val lastKnown =
            listOfNotNull(
                locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER),
                locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            ).maxByOrNull { it.time }

        return lastKnown?.takeIf { location ->
            System.currentTimeMillis() - location.time < options.locationTimeout
        }
    }

    suspend fun requestCurrentLocation(
        options: LocationRequestOptions
    ): Location =
        try {
            // The deadline covers both the cache lookup and the wait for a fresh fix. On expiry
            // the coroutine is cancelled, which unregisters the listener.
            withTimeout(options.locationRequestTimeout) {
                getLastLocation(options)
                    ?: suspendCancellableCoroutine { continuation ->
                        // Cleared once the listener has been unregistered
                        var activeListener: LocationListenerCompat? = null
                        val locationListener = object : LocationListenerCompat {
                            // Unregisters before resuming, so the first fix completes the request
                            // and the listener does not stay registered.
                            override fun onLocationChanged(location: Location) {
                                activeListener?.let {
                                    removeUpdates(it)
                                    activeListener = null
                                }
                                continuation.resume(location)
                            }
                        }
                        activeListener = locationListener

                        // A zero interval asks for fixes as soon as possible, since only the first
                        // one is used.
                        val locationRequest =
                            LocationRequestCompat
                                .Builder(0)
                                .setQuality(getQuality(options))
                                .build()

                        LocationManagerCompat.requestLocationUpdates(
                            locationManager,
                            provider,
                            locationRequest,
                            locationListener,
                            Looper.getMainLooper()
                        )

                        // Runs on timeout or caller cancellation. activeListener is already null
                        // if a fix removed it, so removal happens once.
                        continuation.invokeOnCancellation {
                            activeListener?.let {
                                removeUpdates(it)
                                activeListener = null
                            }
                        }
                    }
            }
        } catch (e: TimeoutCancellationException) {
            // Turns the coroutine timeout into LocationError.Timeout and keeps the original as its
            // cause.
            throw LocationError.Timeout("Location request timed out", e)
        }

    fun requestUpdates(
        options: LocationRequestOptions,
        locationListener: LocationListenerCompat
    ) {
        // A fresh cached fix is delivered synchronously before registration, so the listener sees
        // a value before the first real update.
        getLastLocation(options)?.let { lastLocation ->
            locationListener.onLocationChanged(lastLocation)
        }

        val locationRequest =
            LocationRequestCompat
                .Builder(options.updatePeriod)
                .setQuality(getQuality(options))
                .apply {
                    options.fastestInterval?.let {
                        setMinUpdateIntervalMillis(it)
                    }
                }.build()

        LocationManagerCompat.requestLocationUpdates(
            locationManager,
            provider,
            locationRequest,
            locationListener,
            Looper.getMainLooper()
        )
    }

    fun removeUpdates(locationListener: LocationListenerCompat) {
        LocationManagerCompat.removeUpdates(locationManager, locationListener)
    }
}
