/*
 * Feeds synthetic sensor events and GPS fixes straight into SensorHandler and GpsHandler, with no
 * activity involved, and checks the readings derived from them. The helpers below build each
 * SensorEvent with SensorEventBuilder or each Location with chosen fields, then call the handler's
 * callback directly. Sensor tests use Thread.sleep to open time windows because their timing comes
 * from the real clock, while GPS tests set Location.time explicitly.
 */
package com.example.virtualcockpit

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The rules under the readings: heading wrap, turn-rate windows, dead zone and clamps, filters. */
@RunWith(RobolectricTestRunner::class)
class HandlerRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun SensorHandler.sense(type: Int, vararg values: Float) =
        onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build())

    /**
     * The rotation-vector values come from upright(heading).
     */
    private fun SensorHandler.point(heading: Double) = sense(Sensor.TYPE_ROTATION_VECTOR, *upright(heading))

    /**
     * Speed defaults to 50 m/s, and only the fields given here are set on the fix.
     */
    private fun GpsHandler.fix(time: Long, bearing: Float = 0f, altitudeM: Double = 0.0, speedMs: Float = 50f) =
        onLocationChanged(Location(LocationManager.GPS_PROVIDER).also {
            it.time = time; it.bearing = bearing; it.altitude = altitudeM; it.speed = speedMs
        })

    @Test
    fun magneticHeadingWrapsAcrossNorthAndItsTurnRateKeepsWindowClampSpringDeadZoneAndDecay() {
        val sensors = SensorHandler(sensorManager)
        // Sixty identical readings settle the filter exactly on 350°.
        repeat(60) { sensors.point(350.0) }
        assertEquals(350.0, sensors.magneticHeading, 0.01)
        sensors.point(10.0)
        // The wrapped difference is +20° rather than -340°, and one reading moves a fifth of it:
        // 350 + 4 = 354.
        assertEquals(354.0, sensors.magneticHeading, 0.01)

        val turning = SensorHandler(sensorManager)
        turning.point(0.0)
        turning.point(90.0)
        // A second reading with no time elapsed leaves the turn rate at 0.
        assertEquals(0.0, turning.magneticTurnRate, 0.0)
        Thread.sleep(300)
        turning.point(90.0)
        // A 90° swing in about 0.3 s is clamped to the +2 limit.
        assertEquals(2.0, turning.magneticTurnRate, 1e-9)
        Thread.sleep(300)
        turning.point(turning.magneticHeading + 1.0)
        // A 1° change falls in the dead zone and reads 0.
        assertEquals(0.0, turning.magneticTurnRate, 1e-9)
        Thread.sleep(300)
        turning.point(turning.magneticHeading - 90.0)
        assertEquals(-2.0, turning.magneticTurnRate, 1e-9)

        val heading = turning.magneticHeading
        // After this reading, the next heading is expected to be ignored and the rate to decay to
        // 0.9 × -2 = -1.8.
        turning.sense(Sensor.TYPE_ACCELEROMETER, 0f, 5f, 8f)
        turning.point(0.0)
        assertEquals(heading, turning.magneticHeading, 0.0)
        assertEquals(-1.8, turning.magneticTurnRate, 1e-9)
    }

    @Test
    fun baroVerticalSpeedMeasuresSamplesUnderAFifthOfASecondFromTheOlderBaseline() {
        val sensors = SensorHandler(sensorManager)
        sensors.sense(Sensor.TYPE_PRESSURE, 1000f)
        // Both samples arrive at once, so altitude updates but vertical speed stays 0.
        sensors.sense(Sensor.TYPE_PRESSURE, 990f)
        assertEquals(SensorManager.getAltitude(1013.25f, 990f) * 3.28084, sensors.baroAltitude, 1e-6)
        assertEquals(0.0, sensors.baroVerticalSpeed, 0.0)
        // Five samples 65 ms apart fall from 989 to 985 hPa, and lower pressure means a climb.
        repeat(5) { Thread.sleep(65); sensors.sense(Sensor.TYPE_PRESSURE, 989f - it) }
        assertTrue(sensors.baroVerticalSpeed > 0)
    }

    @Test
    fun gpsTurnRateWrapsAcrossNorthAndKeepsWindowClampSpringAndDeadZone() {
        val gps = GpsHandler(locationManager)
        gps.fix(0, 350f)
        gps.fix(1_000, 10f)
        // A wrapped +20° over 1 s is clamped to 2.
        assertEquals(2.0, gps.turnRate, 1e-9)
        gps.fix(1_300, 40f)
        // A fix 300 ms later keeps the previous rate.
        assertEquals(2.0, gps.turnRate, 1e-9)
        gps.fix(2_300, 40.5f)
        assertEquals(0.0, gps.turnRate, 1e-9)
        gps.fix(5_000, 90f)
        // A 2.7 s gap with a 49.5° change still reads 0.
        assertEquals(0.0, gps.turnRate, 1e-9)
        gps.fix(6_000, 60f)
        // -30° over 1 s is clamped to -2.
        assertEquals(-2.0, gps.turnRate, 1e-9)
    }

    @Test
    fun gpsVerticalSpeedKeepsItsWindowAndPitchIsZeroWhenSlowAndClampedWhenSteep() {
        val gps = GpsHandler(locationManager)
        gps.fix(0, speedMs = 2f)
        gps.fix(1_000, altitudeM = 100.0, speedMs = 2f)
        // A 100 m climb in 1 s, converted to ft/min and weighted by 0.3, gives about 5905.5 fpm.
        val verticalSpeed = 0.3 * 100 * 3.28084 * 60
        assertEquals(verticalSpeed, gps.verticalSpeed, 1e-6)
        assertEquals(0.0, gps.pitch, 0.0)
        // At 50 ms and 10 m/s, vertical speed is held while pitch is clamped to 90°.
        gps.fix(1_050, altitudeM = 200.0, speedMs = 10f)
        assertEquals(verticalSpeed, gps.verticalSpeed, 1e-6)
        assertEquals(90.0, gps.pitch, 1e-9)
    }
}
