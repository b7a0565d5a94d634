/*
 * What a caller asks of a location request. All times are in milliseconds: locationTimeout is the
 * oldest cached fix still used, locationRequestTimeout the deadline of a current location.
 */
package app.model

data class LocationRequestOptions(
    val isHighAccuracy: Boolean,
    val locationTimeout: Long,
    val locationRequestTimeout: Long,
    val updatePeriod: Long,
    val fastestInterval: Long? = null
)
