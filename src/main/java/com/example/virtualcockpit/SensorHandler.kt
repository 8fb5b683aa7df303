/*
 * Turns accelerometer, rotation-vector and pressure readings into Compose-observable flight
 * instrument values: g-load, roll and pitch, a compass heading with turn rate, and barometric
 * altitude with vertical speed. Each event enters through onSensorChanged and goes to one
 * processor by sensor type, and each processor smooths its inputs with fixed blend factors before
 * publishing state. The rotation-vector path reads phoneTiltAngle and compassError, which only the
 * accelerometer path writes, so heading handling follows the latest accelerometer sample.
 * setKollsmanPressure sets the reference pressure used by later pressure samples.
 */
package com.example.virtualcockpit

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

class SensorHandler(private val sensorManager: SensorManager) : SensorEventListener {

    // ==========================================
    // 傳感器數據狀態 (State)
    // ==========================================
    var accelX by mutableStateOf(0f); private set
    var accelY by mutableStateOf(0f); private set
    var accelZ by mutableStateOf(0f); private set
    var totalG by mutableStateOf(1.0f); private set
    var lateralG by mutableStateOf(0f); private set
    var sensorRoll by mutableStateOf(0.0); private set
    var sensorPitch by mutableStateOf(0.0); private set
    /**
     * Starts at 90, inside the horizontal band of processRotationVector, so heading can update
     * before the first accelerometer event arrives.
     */
    var phoneTiltAngle by mutableStateOf(90.0); private set
    var magneticHeading by mutableStateOf(0.0); private set
    var magneticTurnRate by mutableStateOf(0.0); private set
    var compassError by mutableStateOf(false); private set
    var baroAltitude by mutableStateOf(0.0); private set
    var baroVerticalSpeed by mutableStateOf(0.0); private set
    var rawPressureMb by mutableStateOf(1013.25f); private set

    // 內部使用變數
    private var lastBaroAltitude: Double? = null
    private var lastBaroTime: Long? = null
    private var lastMagHeading: Double? = null
    private var lastMagTime: Long? = null
    /**
     * Reused on every event so no arrays are allocated per sample.
     */
    private val rotationMatrix = FloatArray(9)
    private val remappedMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)
    /**
     * Starts at standard sea-level pressure, so altitude is pressure altitude until a setting is
     * given.
     */
    private var kollsmanPressureMb = 1013.25f

    // 設定氣壓高度補償
    fun setKollsmanPressure(pressureMb: Float) {
        // Read only in processPressure, so the new reference applies from the next pressure
        // sample.
        kollsmanPressureMb = pressureMb
    }

    // 註冊所有感測器
    fun registerSensors() {
        // Each sensor gets its own try so one failing registration does not stop the others; a
        // null default sensor is skipped silently.
        try {
            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
            }
        } catch (e: Exception) {}
        try {
            sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
            }
        } catch (e: Exception) {}
        try {
            sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
            }
        } catch (e: Exception) {}
    }

    fun unregisterSensors() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Sensor types other than these three are ignored.
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> processAccelerometer(event)
            Sensor.TYPE_ROTATION_VECTOR -> processRotationVector(event)
            Sensor.TYPE_PRESSURE -> processPressure(event)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    private fun processAccelerometer(event: SensorEvent) {
        val rawX = event.values[0]
        val rawY = event.values[1]
        val rawZ = event.values[2]

        // Dividing by standard gravity puts values in g, so a flat phone at rest reads about 1.0
        // on z.
        val rawAccelX = rawX / SensorManager.GRAVITY_EARTH
        val rawAccelY = rawY / SensorManager.GRAVITY_EARTH
        val rawAccelZ = rawZ / SensorManager.GRAVITY_EARTH

        // Low-pass filter moving 20% toward each sample: accelX 0 with raw 1.0 gives 0.2, then
        // 0.36.
        accelX = (0.8f * accelX) + (0.2f * rawAccelX)
        accelY = (0.8f * accelY) + (0.2f * rawAccelY)
        accelZ = (0.8f * accelZ) + (0.2f * rawAccelZ)

        totalG = sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ)
        lateralG = -accelY

        // Roll and pitch come from the already filtered axes and are then smoothed again at 30%
        // per sample.
        val rawSensorRoll = Math.toDegrees(atan2(accelY.toDouble(), accelX.toDouble()))
        val rawSensorPitch = Math.toDegrees(atan2(-accelZ.toDouble(), sqrt(accelX * accelX + accelY * accelY).toDouble()))

        sensorRoll = (0.7 * sensorRoll) + (0.3 * rawSensorRoll)
        sensorPitch = (0.7 * sensorPitch) + (0.3 * rawSensorPitch)

        // Uses unfiltered raw values so the mode switch reacts at once: x 0 and z 9.8 give 0°, x
        // 9.8 and z 0 give 90°.
        phoneTiltAngle = Math.toDegrees(atan2(rawX.toDouble(), rawZ.toDouble()))

        // 檢測羅盤異常（侧置模式、過大側向加速度）
        compassError = abs(rawY) > 4.0f || phoneTiltAngle < -45 || phoneTiltAngle > 135
    }

    private fun processRotationVector(event: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        // 45 lies in both ranges and counts as horizontal because that test runs first; below -45
        // or above 135 the heading is held.
        val isHorizontal = phoneTiltAngle in 45.0..135.0
        val isVertical = phoneTiltAngle in -45.0..45.0

        if (isHorizontal) {
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix)
        } else if (isVertical) {
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_X, remappedMatrix)
        } else {
            // Decays 10% per event and snaps to zero under 0.1 °/s, for example 0.11 becomes 0.099
            // and then 0.
            magneticTurnRate *= 0.9
            if (abs(magneticTurnRate) < 0.1) magneticTurnRate = 0.0
            return
        }

        SensorManager.getOrientation(remappedMatrix, orientationAngles)
        var heading = Math.toDegrees(orientationAngles[0].toDouble())
        // getOrientation azimuth spans -180..180 degrees, so negatives wrap into 0..360.
        if (heading < 0) heading += 360.0

        val now = System.currentTimeMillis()

        // 只在羅盤正常時更新航向與轉彎率
        if (!compassError) {
            // Takes the short way round: heading 5 against 355 gives delta 10, so magneticHeading
            // moves 2 to 357.
            var delta = heading - magneticHeading
            if (delta > 180) delta -= 360
            if (delta < -180) delta += 360

            magneticHeading += 0.2 * delta
            if (magneticHeading < 0) magneticHeading += 360
            if (magneticHeading >= 360) magneticHeading -= 360

            val lastTime = lastMagTime
            val lastHeading = lastMagHeading
            if (lastHeading != null && lastTime != null) {
                val dt = (now - lastTime) / 1000.0
                // Gaps of 0.18 s or less keep the old baseline, so the rate is measured over a
                // longer span.
                if (dt > 0.18 && dt < 2.0) {
                    var turnDelta = magneticHeading - lastHeading
                    if (turnDelta > 180) turnDelta -= 360
                    if (turnDelta < -180) turnDelta += 360

                    // Clamped to ±10 °/s, then the change per event is limited to 2: from 0 toward
                    // 6 it goes 2, 4, 6.
                    val turnRate = (turnDelta / dt).coerceIn(-10.0, 10.0)
                    // 小於 1°/s 的轉彎率視為零
                    val targetRate = if (abs(turnRate) < 1.0) 0.0 else turnRate
                    magneticTurnRate += (targetRate - magneticTurnRate).coerceIn(-2.0, 2.0)
                    lastMagHeading = magneticHeading
                    lastMagTime = now
                } else if (dt >= 2.0 || dt < 0) {
                    // 間隔過長或時間倒退時重新取樣
                    lastMagHeading = magneticHeading
                    lastMagTime = now
                }
            } else {
                // First valid sample only seeds the baseline; no rate is computed.
                lastMagHeading = magneticHeading
                lastMagTime = now
            }
        } else {
            // Same decay as the unusable-tilt branch, while the heading stays frozen.
            magneticTurnRate *= 0.9
            if (abs(magneticTurnRate) < 0.1) magneticTurnRate = 0.0
        }
    }

    private fun processPressure(event: SensorEvent) {
        val pressureMb = event.values[0]
        rawPressureMb = pressureMb

        // 計算氣壓高度
        val altMeters = SensorManager.getAltitude(kollsmanPressureMb, pressureMb)
        // Converts metres to feet.
        val aircraftAltFt = altMeters * 3.28084
        val now = System.currentTimeMillis()

        if (lastBaroAltitude != null && lastBaroTime != null) {
            val dt = (now - lastBaroTime!!) / 1000.0
            // Outside this window the vertical speed is left as it is. A gap of 0.2 s or less keeps
            // the old baseline below, so fast samples are measured over a longer span.
            if (dt > 0.2 && dt < 5.0) {
                val altChange = aircraftAltFt - lastBaroAltitude!!
                // Feet per second times 60 gives feet per minute: 10 ft over 0.5 s is 1200, and
                // from 0 the 10% blend yields 120.
                val instantVerticalSpeed = (altChange / dt) * 60.0
                baroVerticalSpeed = (0.9 * baroVerticalSpeed) + (0.1 * instantVerticalSpeed)
            }
        }
        // Altitude itself is published unsmoothed on every sample.
        baroAltitude = aircraftAltFt
        // Baseline resets after more than 200 ms or when the clock goes backwards, matching the
        // window check above.
        if (lastBaroTime == null || now - lastBaroTime!! !in 0..200) {
            lastBaroAltitude = aircraftAltFt
            lastBaroTime = now
        }
    }
}
