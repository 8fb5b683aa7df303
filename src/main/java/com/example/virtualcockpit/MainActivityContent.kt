/*
 * Builds the instrument panel's readings from the activity and its GPS and sensor handlers, and
 * wires the panel's controls back to them. On each call to invoke, a fresh InstrumentState is
 * read, with each reading taken from GPS or sensors depending on GPS availability and the user's
 * toggles, and passed with a new set of callbacks. The callbacks write activity fields directly.
 * The altimeter callbacks keep qnhPressureMb, qfePressureMb and qnhAtQfeSetupMb consistent, push
 * the active pressure into sensorHandler, then persist through saveKollsmanPrefs.
 */
package com.example.virtualcockpit

import androidx.compose.runtime.Composable

/*
 * Bridges the activity's sensor, GPS and settings state into InstrumentPanel.
 */
class MainActivityContent(private val activity: MainActivity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both the state and the callbacks are rebuilt on every invocation, and nothing is cached
        // between calls.
        InstrumentPanel(instrumentState(), instrumentCallbacks())
    }

    /** The readings and flags that InstrumentPanel shows, read from the activity and its handlers. */
    fun instrumentState(): InstrumentState {
        // GPS motion needs both GPS availability and the user toggle, so losing GPS falls back to
        // sensor values without changing useGpsMotion.
        val useGpsForMotion = activity.gpsHandler.isAvailable && activity.useGpsMotion
        val turnRate = if (useGpsForMotion) activity.gpsHandler.turnRate else activity.sensorHandler.magneticTurnRate
        // Altitude and vertical speed come from GPS only in altimeterMode 0 with GPS available;
        // modes 1 and 2, or mode 0 without GPS, use the barometric values from sensorHandler.
        val alt  = if (activity.altimeterMode == 0 && activity.gpsHandler.isAvailable) activity.gpsHandler.altitude else activity.sensorHandler.baroAltitude
        val vsi  = if (activity.altimeterMode == 0 && activity.gpsHandler.isAvailable) activity.gpsHandler.verticalSpeed else activity.sensorHandler.baroVerticalSpeed

        // Speed has no sensor fallback and reads 0.0 whenever GPS is unavailable.
        val gpsSpeed = if (activity.gpsHandler.isAvailable) activity.gpsHandler.speed else 0.0
        val roll = if (useGpsForMotion) activity.gpsHandler.bankAngle else activity.sensorHandler.sensorRoll
        val pitch = if (useGpsForMotion) activity.gpsHandler.pitch else activity.sensorHandler.sensorPitch

        val heading = if (activity.gpsHandler.isAvailable && activity.useGpsHeading) activity.gpsHandler.heading else activity.sensorHandler.magneticHeading

        // GPS takes precedence over the error label, so "ERR" shows only when the magnetic compass
        // is the active source and sensorHandler reports compassError.
        val currentCompassSource = if (activity.gpsHandler.isAvailable && activity.useGpsHeading) "GPS" else if (activity.sensorHandler.compassError) "ERR" else "MAG"
        // This single label covers turn rate, roll and pitch, since all three follow
        // useGpsForMotion.
        val currentAttitudeSource = if (useGpsForMotion) "GPS" else "MAG"

        // The state is a snapshot of the values read at this moment.
        return InstrumentState(
            appVersion = MainActivity.VERSION,
            speed = gpsSpeed, bankAngle = roll, pitch = pitch,
            turnRate = turnRate, heading = heading, altitude = alt,
            verticalSpeed = vsi, currentG = activity.sensorHandler.totalG, lateralG = activity.sensorHandler.lateralG,
            timeMillis = activity.currentTimeMillis, isNetworkTimeSynced = activity.isNetworkTimeSynced,
            headingSource = currentCompassSource, turnRateSource = currentAttitudeSource,
            speedUnit = activity.speedUnit,
            isGpsAvailable = activity.gpsHandler.isAvailable,
            useGpsHeading = activity.useGpsHeading,
            useGpsMotion = activity.useGpsMotion,
            altimeterMode = activity.altimeterMode,
            qnhPressureMb = activity.qnhPressureMb,
            qfePressureMb = activity.qfePressureMb,
            kollsmanUnit = activity.kollsmanUnit,
            showKollsmanPopup = activity.showKollsmanPopup,
            isRecording = activity.kmlRecorder.isRecording,
            showMenuPopup = activity.showMenuPopup
        )
    }

    /** What the panel's controls do to the activity and its handlers. */
    fun instrumentCallbacks() = InstrumentCallbacks(
        onSpeedUnitChange = { activity.speedUnit = it },
        onStartRecording = { activity.kmlRecorder.startRecording() },
        onStopRecording = { activity.kmlRecorder.stopRecording() },
        onOpenFiles = { activity.openDownloadsFolder() },
        onToggleGpsHeading = { activity.useGpsHeading = !activity.useGpsHeading },
        onToggleGpsMotion = { activity.useGpsMotion = !activity.useGpsMotion },
        onKollsmanKnobTap = {
            // Cycle : 0 -> 2 -> 1 -> 0
            activity.altimeterMode = when (activity.altimeterMode) {
                // Any mode other than 0 or 1 moves to 1, so an out-of-range value joins the cycle
                // at mode 1.
                0 -> 2
                1 -> 0
                else -> 1
            }
            when (activity.altimeterMode) {
                // Entering mode 0 leaves the pressure in sensorHandler unchanged.
                1 -> activity.sensorHandler.setKollsmanPressure(activity.qnhPressureMb)
                2 -> activity.sensorHandler.setKollsmanPressure(activity.qfePressureMb)
            }
        },
        onKollsmanWindowTap = { activity.showKollsmanPopup = true },
        onKollsmanChange = { newVal ->
            when (activity.altimeterMode) {
                1 -> {
                    // QFE moves by the same amount as QNH, keeping their gap. For example, with
                    // reference 1013, QFE 980 and a new value of 1020, diff is 7, QFE becomes 987,
                    // and the reference becomes 1020.
                    val diff = newVal - activity.qnhAtQfeSetupMb
                    activity.qfePressureMb += diff
                    activity.qnhAtQfeSetupMb = newVal
                    activity.qnhPressureMb = newVal
                    activity.sensorHandler.setKollsmanPressure(newVal)
                    activity.saveKollsmanPrefs()
                }
                2 -> {
                    // Setting QFE directly resets the reference to the current QNH, so a later QNH
                    // change is measured from here.
                    activity.qfePressureMb = newVal
                    activity.qnhAtQfeSetupMb = activity.qnhPressureMb
                    activity.sensorHandler.setKollsmanPressure(newVal)
                    activity.saveKollsmanPrefs()
                }
            }
        },
        onKollsmanStd = {
            when (activity.altimeterMode) {
                1 -> { // QNH -> STD 1013.25
                    // Same offset rule as a manual QNH change, with the target fixed at 1013.25.
                    val diff = 1013.25f - activity.qnhAtQfeSetupMb
                    activity.qfePressureMb += diff
                    activity.qnhAtQfeSetupMb = 1013.25f
                    activity.qnhPressureMb = 1013.25f
                    activity.sensorHandler.setKollsmanPressure(1013.25f)
                    activity.saveKollsmanPrefs()
                }
                2 -> { // QFE -> pression brute du capteur
                    // QFE takes the sensor's current raw pressure, and the reference resets to the
                    // current QNH.
                    val rawMb = activity.sensorHandler.rawPressureMb
                    activity.qfePressureMb = rawMb
                    activity.qnhAtQfeSetupMb = activity.qnhPressureMb
                    activity.sensorHandler.setKollsmanPressure(rawMb)
                    activity.saveKollsmanPrefs()
                }
            }
        },
        onKollsmanUnitToggle = {
            activity.kollsmanUnit = if (activity.kollsmanUnit == 0) 1 else 0
            activity.saveKollsmanPrefs()
        },
        onKollsmanPopupDismiss = { activity.showKollsmanPopup = false },
        onMenuTap = { activity.showMenuPopup = true },
        isBetaExpired = { activity.isBetaExpired() }
    )
}
