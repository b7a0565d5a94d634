/*
 * A location fix as the library hands it on, built by Location.toLocationInfo.
 */
package app.model

data class LocationInfo(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val accuracy: Float,
    val verticalAccuracyMeters: Float?,
    val heading: Float,
    val speed: Float,
    val time: Long,
    val horizontalAccuracy: Float?,
    val verticalAccuracy: Float?,
    val bearingAccuracy: Float?,
    val bearing: Float?
)
