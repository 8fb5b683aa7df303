/*
 * Checks the panel's readings as produced by shadow accelerometer, rotation-vector and pressure
 * events and by GPS fixes. Values are read from the content's instrument state. Unit and mode
 * fields are read on the activity. Dials are checked by pixel sampling. Some readings depend on
 * elapsed wall time, so those tests sleep between samples.
 */
package com.example.virtualcockpit

import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.sqrt

/** The instrument panel's readings from sensors and GPS, units and source toggles. */
class PanelTest : PanelHarness() {
    private val g = SensorManager.GRAVITY_EARTH

    @Test
    fun panelShowsTitleButtonsEightInstrumentsFooterAndGpsFix() {
        launch()
        listOf("Virtual Cockpit 2.2.4", "MENU", "KTS", "MPH", "KPH", "REC", "FILES", "flightpanel.example", "GPS ✗")
            .forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        targets.assertCountEquals(4)
        // Four dials are crossed in each of the two rows.
        assertEquals(listOf(4, 4), dialsPerRow())
        fix(speedMs = 10f)
        compose.onNodeWithText("GPS ✓").assertIsDisplayed()
    }

    @Test
    fun accelerometerDrivesGMeterSlipBallAttitudeAndASidewaysPhoneShowsErr() {
        launch()
        // Repeated so the readings converge to the steady values checked below.
        repeat(60) { sense(Sensor.TYPE_ACCELEROMETER, g, 0.2f * g, -0.1f * g) }
        with(state) {
            // The magnitude is sqrt(1² + 0.2² + 0.1²) = sqrt(1.05) g.
            assertEquals(sqrt(1.05f), currentG, 1e-3f)
            assertEquals(-0.2f, lateralG, 1e-3f)
            // Bank is atan2(0.2, 1.0), about 11.3°.
            assertEquals(Math.toDegrees(atan2(0.2, 1.0)), bankAngle, 0.01)
            assertEquals(Math.toDegrees(atan2(0.1, sqrt(1.04))), pitch, 0.01)
            assertEquals("MAG", headingSource)
        }
        // A phone lying on its side cannot give a magnetic heading.
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 5f, 8f)
        assertEquals("ERR", state.headingSource)
    }

    @Test
    fun rotationVectorMovesHeadingAndTurnRate() {
        launch()
        repeat(60) { point(90.0) }
        assertEquals(90.0, state.heading, 0.01)
        for (step in 1..6) {
            // Turn rate depends on elapsed time, so real time must pass between samples.
            Thread.sleep(300)
            // The heading rises 2° every 300 ms, to 102°. The ranges below allow for lag in both
            // heading and rate.
            point(90.0 + 2 * step)
        }
        assertTrue(state.heading in 91.0..102.0)
        assertTrue(state.turnRate in 2.0..10.0)
    }

    @Test
    fun pressureGivesBaroAltitudeAgainstTheKollsmanSettingAndAVerticalSpeed() {
        launch()
        sense(Sensor.TYPE_PRESSURE, 1000f)
        // 1000 hPa against standard 1013.25 gives about 363 ft.
        assertEquals(363.4, state.altitude, 0.5)
        content.instrumentCallbacks().onKollsmanChange(1020f)
        sense(Sensor.TYPE_PRESSURE, 1000f)
        // The same pressure against 1020 gives about 547 ft.
        assertEquals(547.0, state.altitude, 0.5)
        Thread.sleep(300)
        sense(Sensor.TYPE_PRESSURE, 999f)
        // Falling pressure means a climb, so vertical speed is positive.
        assertTrue(state.verticalSpeed > 0.0)
    }

    @Test
    fun gpsFixesGiveSpeedAltitudeVerticalSpeedAndMotionUntilTheProviderIsDisabled() {
        launch()
        // 51.4444 m/s is 100 kt.
        fix(speedMs = 51.4444f, altitudeM = 1000.0, bearing = 90f, time = 10_000)
        assertEquals(100.0, state.speed, 0.01)
        // One knob turn selects mode 0, GPS altitude.
        targets[0].performClick()
        assertEquals(0, activity.altimeterMode)
        fix(speedMs = 51.4444f, altitudeM = 1010.0, bearing = 93f, time = 11_000)
        // 10 m in 1 s is 10 × 3.28084 × 60 ≈ 1968.5 ft/min; the expected value is 0.3 of that,
        // about 590.6.
        val verticalSpeed = 0.3 * 10 * 3.28084 * 60
        with(state) {
            assertEquals(1010 * 3.28084, altitude, 0.01)
            assertEquals(verticalSpeed, this.verticalSpeed, 0.01)
            // The turn rate stays at zero until GPS motion is chosen as its source.
            assertEquals(0.0, turnRate, 0.0)
        }
        activity.useGpsMotion = true
        with(state) {
            assertEquals(2.0, turnRate, 1e-9)
            // Bank follows the coordinated-turn relation atan(v × ω / g).
            assertEquals(Math.toDegrees(atan(51.4444 * Math.toRadians(2.0) / 9.81)), bankAngle, 0.01)
            // 101.269 ft/min per knot turns 100 kt into a horizontal speed, so the pitch is
            // asin(climb / speed).
            assertEquals(Math.toDegrees(Math.asin(verticalSpeed / (100 * 101.269))), pitch, 0.01)
        }
        // Disabling the provider must turn the fix indicator off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        compose.waitForIdle()
        compose.onNodeWithText("GPS ✗").assertIsDisplayed()
    }

    @Test
    fun unitButtonsSetTheSpeedUnitAndTheAirspeedDialConverts() {
        launch()
        fix(speedMs = 51.4444f)
        assertTrue(airspeedNeedleAt(100.0))
        click("KPH")
        assertEquals(2, activity.speedUnit)
        // 100 kt equals 185.2 km/h, so the needle moves to that reading.
        assertTrue(airspeedNeedleAt(185.2))
        assertFalse(airspeedNeedleAt(100.0))
        click("MPH")
        assertEquals(1, activity.speedUnit)
        // 100 kt equals 115.08 mph.
        assertTrue(airspeedNeedleAt(115.08))
        click("KTS")
        assertEquals(0, activity.speedUnit)
        assertTrue(airspeedNeedleAt(100.0))
    }

    @Test
    fun sourceBoxesToggleMagAndGpsWhileAFixIsAvailable() {
        launch()
        targets[3].performClick()
        assertTrue(activity.useGpsHeading)
        // The GPS heading source is selected, but it still reads MAG until a fix arrives.
        assertEquals("MAG", state.headingSource)
        fix(bearing = 45f)
        assertEquals("GPS", state.headingSource)
        // With a fix, the heading is taken straight from its bearing.
        assertEquals(45.0, state.heading, 0.0)
        targets[3].performClick()
        assertEquals("MAG", state.headingSource)
        // Target 2 is the turn-rate source box, and it toggles the same way.
        targets[2].performClick()
        assertEquals("GPS", state.turnRateSource)
        targets[2].performClick()
        assertEquals("MAG", state.turnRateSource)
    }
}
