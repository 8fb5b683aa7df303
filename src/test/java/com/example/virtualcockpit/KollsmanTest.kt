/*
 * Tests the altimeter's knob, the Kollsman window and the pressure popup keypad, and checks which
 * settings persist. Altimeter mode is read and set through MainActivity fields. The popup's keys
 * are pressed by their labels. Stored values are read from the activity's SharedPreferences.
 * Whether the sensor code received a setting is proved by feeding that very pressure and expecting
 * zero altitude. Window pixels are compared to show that the drawing changed.
 */
package com.example.virtualcockpit

import android.content.Context
import android.hardware.Sensor
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The altimeter's knob, the Kollsman pressure popup and the saved Kollsman settings. */
class KollsmanTest : PanelHarness() {
    /**
     * Millibars per inch of mercury, used to turn typed inHg entries into stored millibar values.
     */
    private val inHg = 33.8639f
    private val prefs get() = activity.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Each turn is settled before the next, so the mode the following turn starts from is current.
     */
    private fun knob(turns: Int = 1) = repeat(turns) { targets[0].performClick(); compose.waitForIdle() }
    private fun openPopup() = targets[1].performClick().also { compose.waitForIdle() }
    private fun type(entry: String) = entry.forEach { click(it.toString()) }

    /** The SensorHandler was given this Kollsman setting: at that pressure it reads zero feet. */
    private fun assertReadsAgainst(kollsmanMb: Float) {
        sense(Sensor.TYPE_PRESSURE, kollsmanMb)
        // Any other setting would give a non-zero altitude, so an exact zero within 0.01 ft pins
        // the setting down.
        assertEquals(0.0, activity.sensorHandler.baroAltitude, 0.01)
    }

    @Test
    fun knobCyclesGpsQfeQnhPushingTheirPressureAndTheWindowFollows() {
        // The knob starts in mode 1 (QNH). Three turns run 1 → 0 (GPS) → 2 (QFE) → 1, so the
        // fourth window must match the first.
        launch()
        // A QFE distinct from standard pressure, so the QFE mode is told apart from QNH by its
        // reading.
        activity.qfePressureMb = 990f
        val windows = mutableListOf(kollsmanWindow())
        knob()
        assertEquals(0, activity.altimeterMode)
        windows += kollsmanWindow()
        knob()
        assertEquals(2, activity.altimeterMode)
        assertReadsAgainst(990f)
        windows += kollsmanWindow()
        knob()
        assertEquals(1, activity.altimeterMode)
        assertReadsAgainst(1013.25f)
        windows += kollsmanWindow()
        // The three modes draw three different windows.
        assertEquals(3, windows.take(3).distinct().size)
        assertTrue(windows[0] == windows[3])
    }

    @Test
    fun kollsmanWindowOpensThePopupAndTheCrossClosesIt() {
        launch()
        openPopup()
        assertTrue(activity.showKollsmanPopup)
        listOf("ALTITUDE (ft)", "BAROMETER (inHg)", "29.92", "QNH").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        click("✕")
        assertFalse(activity.showKollsmanPopup)
        compose.onNodeWithText("MODE").assertDoesNotExist()
    }

    @Test
    fun setTakesQnhShiftingQfeOrQfeAloneAndSavesWhileClearedOrUnparsedEntriesChangeNothing() {
        launch()
        openPopup()
        // The unit starts as inHg: 30.12 × 33.8639 ≈ 1019.98 mb.
        type("30.12")
        compose.onNodeWithText("30.12").assertIsDisplayed()
        click("SET")
        val qnh = 30.12f * inHg
        assertEquals(qnh, activity.qnhPressureMb, 0.01f)
        // In QNH mode, SET moves QFE by the same amount as QNH. That is why both equal the new QNH
        // here.
        assertEquals(qnh, activity.qfePressureMb, 0.01f)
        assertEquals(qnh, prefs.getFloat(MainActivity.PREF_QNH_MB, 0f), 0.01f)
        assertReadsAgainst(qnh)

        // Two turns from QNH lead through GPS to QFE; SET there changes QFE only.
        knob(2)
        type("29.5")
        click("SET")
        val qfe = 29.5f * inHg
        assertEquals(qfe, activity.qfePressureMb, 0.01f)
        assertEquals(qnh, activity.qnhPressureMb, 0.01f)
        assertEquals(qfe, prefs.getFloat(MainActivity.PREF_QFE_MB, 0f), 0.01f)
        assertReadsAgainst(qfe)

        knob()
        // The unit button is labelled with the current unit. Pressing it switches entry to hPa, so
        // "1020" is taken as millibars.
        click("inHg")
        type("1020")
        click("SET")
        assertEquals(1020f, activity.qnhPressureMb, 0.0f)
        // QFE is shifted by the QNH change: qfe + (1020 - qnh).
        assertEquals(qfe + (1020f - qnh), activity.qfePressureMb, 0.01f)
        assertEquals(activity.qfePressureMb, prefs.getFloat(MainActivity.PREF_QFE_MB, 0f), 0.0f)
        type("99")
        // C discards "99", and the display falls back to the current value, "1020.00".
        click("C")
        compose.onNodeWithText("1020.00").assertIsDisplayed()
        click("SET")
        type(".")
        // Neither a cleared entry nor a lone "." may change QNH.
        click("SET")
        assertEquals(1020f, activity.qnhPressureMb, 0.0f)
    }

    @Test
    fun stdSetsQnhToStandardShiftingQfeAndInQfeModeTakesTheSensorsPressure() {
        launch()
        activity.qfePressureMb = 990f
        openPopup()
        click("inHg")
        type("1020")
        click("SET")
        // 990 + (1020 - 1013.25) = 996.75.
        assertEquals(996.75f, activity.qfePressureMb, 0.01f)
        click("STD")
        assertEquals(1013.25f, activity.qnhPressureMb, 0.0f)
        // STD returns QNH to 1013.25, and QFE shifts back by the same 6.75 to 990.
        assertEquals(990f, activity.qfePressureMb, 0.01f)
        assertReadsAgainst(1013.25f)

        sense(Sensor.TYPE_PRESSURE, 995f)
        knob(2)
        click("STD")
        // In QFE mode, STD takes the last sensed pressure rather than standard pressure.
        assertEquals(995f, activity.qfePressureMb, 0.0f)
        assertReadsAgainst(995f)
    }

    @Test
    fun unitButtonTogglesInHgAndHpaInThePopupAndTheWindowAndIsSaved() {
        launch()
        val inHgWindow = kollsmanWindow()
        openPopup()
        click("inHg")
        // Unit 1 is hPa, and it is written to preferences straight away.
        assertEquals(1, activity.kollsmanUnit)
        assertEquals(1, prefs.getInt(MainActivity.PREF_KOLLSMAN_UNIT, 0))
        listOf("BAROMETER (hPa)", "1013.25", "hPa").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        // The window is redrawn in the new unit, and toggling back restores the original pixels.
        assertTrue(inHgWindow != kollsmanWindow())
        click("hPa")
        assertEquals(0, activity.kollsmanUnit)
        compose.onNodeWithText("29.92").assertIsDisplayed()
        assertTrue(inHgWindow == kollsmanWindow())
    }

    @Test
    fun kollsmanValuesAndUnitSurviveARelaunchWhileModeSpeedUnitAndGpsTogglesStartAgain() {
        // Settings are changed, then the activity is rebuilt. The pressures and unit must come
        // back; mode, speed unit and both GPS toggles must reset.
        launch()
        openPopup()
        click("inHg")
        type("1020")
        click("SET")
        click("✕")
        click("KPH")
        knob()
        targets[2].performClick()
        targets[3].performClick()
        relaunch()
        with(activity) {
            // After SET in QNH mode, all three stored pressures read 1020.
            assertEquals(listOf(1020f, 1020f, 1020f), listOf(qnhPressureMb, qfePressureMb, qnhAtQfeSetupMb))
            assertEquals(1, kollsmanUnit)
            assertEquals(listOf(1, 0), listOf(altimeterMode, speedUnit))
            assertEquals(listOf(false, false), listOf(useGpsHeading, useGpsMotion))
        }
        assertReadsAgainst(1020f)
    }

    @Test
    fun entryIgnoresASecondPointAndKeysPastSevenAndGpsModeDisablesTheKeypad() {
        launch()
        openPopup()
        // The second "." is dropped and entry stops at seven characters, so the trailing 7 never
        // appears.
        type("1.2.34567")
        compose.onNodeWithText("1.23456").assertIsDisplayed()
        knob()
        // After one turn the mode is GPS, and two nodes read "GPS".
        compose.onAllNodesWithText("GPS").assertCountEquals(2)
        // In GPS mode every keypad key is disabled, while the unit toggle stays enabled.
        listOf("1", "0", ".", "C", "SET", "STD").forEach { compose.onNode(hasText(it) and hasClickAction()).assertIsNotEnabled() }
        compose.onNode(hasText("inHg") and hasClickAction()).assertIsEnabled()
    }
}
