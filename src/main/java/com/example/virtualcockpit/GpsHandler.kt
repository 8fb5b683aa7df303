package com.example.virtualcockpit

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan

class GpsHandler(
    private val locationManager: LocationManager,
    private val onLocationUpdate: ((Long, Double, Double, Double) -> Unit)? = null
) : LocationListener {
    var isAvailable by mutableStateOf(false)
        private set

    var speed by mutableStateOf(0.0) // knots
        private set

    var heading by mutableStateOf(0.0) // degrees
        private set

    var altitude by mutableStateOf(0.0) // feet
        private set

    var turnRate by mutableStateOf(0.0) // deg/s
        private set

    var bankAngle by mutableStateOf(0.0) // degrees
        private set

    var pitch by mutableStateOf(0.0) // degrees
        private set

    var verticalSpeed by mutableStateOf(0.0) // feet per minute
        private set

    private var lastHeading: Double? = null
    private var lastHeadingTime: Long? = null
    private var lastAltitude: Double? = null
    private var lastAltitudeTime: Long? = null

    @Throws(SecurityException::class)
    fun start() {
        // Get the last known location to get an immediate reading
        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let {
            onLocationChanged(it)
        }

        // Request location updates with a minimum time of 100 ms and no minimum distance.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0f, this)
    }

    fun stop() {
        locationManager.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {
        isAvailable = true

        // Speed in knots (1 m/s = 1.94384 knots)
        speed = location.speed * 1.94384

        // Altitude in feet (1 m = 3.28084 feet)
        altitude = location.altitude * 3.28084

        // Heading (Bearing)
        val newHeading = location.bearing.toDouble()
        val currentTime = location.time

        onLocationUpdate?.invoke(location.time, location.latitude, location.longitude, location.altitude)

        // Turn rate from the heading change
        lastHeading?.let { prevHeading ->
            lastHeadingTime?.let { prevHeadingTime ->
                // Calculate TIME INTERVAL
                val dt = (currentTime - prevHeadingTime) / 1000.0

                // Only use intervals between 0.5s and 2.0s
                if (dt > 0.5 && dt < 2.0) {
                    var deltaHeading = newHeading - prevHeading
                    // Wraps the difference into -180..180 so crossing north counts as a small
                    // turn; 350 to 10 degrees gives -340, corrected to +20.
                    if (deltaHeading > 180) deltaHeading -= 360
                    if (deltaHeading < -180) deltaHeading += 360

                    val rawTurnRate = deltaHeading / dt

                    // Clamp and Smooth
                    val clamped = rawTurnRate.coerceIn(-10.0, 10.0)
                    // Rates under 1 deg/s read as straight flight.
                    val deadzoned = if (abs(clamped) < 1.0) 0.0 else clamped
                    
                    // Limit the change per update to kill jitter
                    turnRate += (deadzoned - turnRate).coerceIn(-2.0, 2.0)

                }
            }
        }

        heading = newHeading
        // The baseline advances on every fix, even when the interval was rejected; turnRate then
        // keeps its previous value.
        lastHeading = newHeading
        lastHeadingTime = currentTime

        // Update Bank Angle
        // calculate bankAngle with speed (mps), turnRate (deg/s), g (~9.81)
        // If turn is left (negative rate), bank is left (negative angle)
        val currentSpeedMs = speed / 1.94384
        val turnRateRad = Math.toRadians(turnRate)

        // Coordinated-turn bank is atan(v·ω/g); 50 m/s at 3 deg/s gives atan(0.267), about 15
        // degrees, and negative rates give negative bank.
        bankAngle = Math.toDegrees(atan(currentSpeedMs * turnRateRad / 9.81))

        // Update Vertical Speed & Pitch Angle
        lastAltitude?.let { prevAlt ->
            lastAltitudeTime?.let { prevAltTime ->
                // Calculate TIME INTERVAL
                val dtAlt = (currentTime - prevAltTime) / 1000.0
                
                // Altitude is noisy; only use intervals between 0.1s and 5.0s.
                if (dtAlt > 0.1 && dtAlt < 5.0) { 
                    val altChange = altitude - prevAlt
                    // Altitude is already in feet, so this is feet per minute.
                    val vsFpm = (altChange / dtAlt) * 60.0
                    
                    // Stronger smoothing for the VS gauge needle itself
                    verticalSpeed = (verticalSpeed * 0.7) + (vsFpm * 0.3)
                }
            }
        }
        lastAltitude = altitude
        lastAltitudeTime = currentTime

        // Geometric Pitch Calculation: Using Asin(VS / Ground Speed)
        if (speed > 5.0) {
            // 1 knot is about 101.269 feet per minute, so both sides of the ratio share units; 600
            // ft/min at 100 knots gives sin 0.059, about 3.4 degrees.
            val speedFpm = speed * 101.269 // feet per minute
            val sinPitch = (verticalSpeed / speedFpm).coerceIn(-1.0, 1.0)
            pitch = Math.toDegrees(asin(sinPitch))
        } else {
            pitch = 0.0
        }
    }

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {
        // Other providers leave availability unchanged.
        if (provider == LocationManager.GPS_PROVIDER) {
            isAvailable = false
        }
    }

    @Deprecated("Deprecated in API 29")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
