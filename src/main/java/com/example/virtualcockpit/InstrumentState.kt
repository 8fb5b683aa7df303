/*
 * Holds one immutable snapshot of flight instrument readings, their heading and turn-rate sources,
 * unit and pressure settings, and recording and popup flags in a single value.
 */
package com.example.virtualcockpit

/**
 * As a data class, an update is made with copy() naming only the changed fields, and equality
 * compares every field. The defaults give zero speed, attitude and lateral G, 1 G vertical load,
 * and both QNH and QFE at 1013.25 mb.
 */
data class InstrumentState(
    val appVersion: String = "0.0.0",
    val speed: Double = 0.0,
    val bankAngle: Double = 0.0,
    val pitch: Double = 0.0,
    val turnRate: Double = 0.0,
    val heading: Double = 0.0,
    val altitude: Double = 0.0,
    val verticalSpeed: Double = 0.0,
    val currentG: Float = 1f,
    val lateralG: Float = 0f,
    val timeMillis: Long = 0L,
    val isNetworkTimeSynced: Boolean = true,
    val headingSource: String = "MAG",
    val turnRateSource: String = "MAG",
    val speedUnit: Int = 0,
    val isGpsAvailable: Boolean = false,
    val useGpsHeading: Boolean = false,
    val useGpsMotion: Boolean = false,
    val altimeterMode: Int = 1,
    val qnhPressureMb: Float = 1013.25f,
    val qfePressureMb: Float = 1013.25f,
    val kollsmanUnit: Int = 0,
    val showKollsmanPopup: Boolean = false,
    val isRecording: Boolean = false,
    val showMenuPopup: Boolean = false
)
