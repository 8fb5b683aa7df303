package com.example.virtualcockpit

/**
 * Bundle of callbacks used by the instruments.
 * Every callback defaults to a no-op; [isBetaExpired] defaults to returning false.
 */
data class InstrumentCallbacks(
    val onSpeedUnitChange: (Int) -> Unit = {},
    val onStartRecording: () -> Unit = {},
    val onStopRecording: () -> Unit = {},
    val onOpenFiles: () -> Unit = {},
    val onToggleGpsHeading: () -> Unit = {},
    val onToggleGpsMotion: () -> Unit = {},
    val onKollsmanWindowTap: () -> Unit = {},
    val onKollsmanKnobTap: () -> Unit = {},
    val onKollsmanChange: (Float) -> Unit = {},
    val onKollsmanStd: () -> Unit = {},
    val onKollsmanUnitToggle: () -> Unit = {},
    val onKollsmanPopupDismiss: () -> Unit = {},
    val onMenuTap: () -> Unit = {},
    val isBetaExpired: () -> Boolean = { false }
)
