package com.example.virtualcockpit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

// Private helpers for the Kollsman pressure popup, covering barometer and altitude
// text formatting, keypad entry handling, applying the entered pressure, and a
// circular button.
// ─────────────────────────────────────────────────────────────────────────────
// ALTIMETER — click to open the Kollsman window pressure setting popup
// ─────────────────────────────────────────────────────────────────────────────

// ─────────────────────────────────────────────
//  Barometer display — formats the current value depending on whether a manual
//  entry is in progress or pressureUnit is in inHg/hPa mode.
// ─────────────────────────────────────────────
private fun formatBarometer(
  pressureUnit: Int,
  activePressureMb: Float,
  hasStartedEntry: MutableState<Boolean>,
  enteredText: MutableState<String>,
): String {
  return when {
    // During entry the raw keypad text is shown unformatted, with "0" standing in for an empty
    // buffer.
    hasStartedEntry.value -> enteredText.value.ifEmpty { "0" }
    // For example, 1013.25 hPa divided by 33.8639 shows as "29.92".
    pressureUnit == 0 -> "%.2f".format(activePressureMb / 33.8639f) // inHg
    else -> "%.1f".format(activePressureMb)
  }
}

// ─────────────────────────────────────────────
//  Altitude display — converts altitude to feet or meters based on pressureUnit.
// ─────────────────────────────────────────────
private fun formatAltitude(pressureUnit: Int, currentAltitudeFt: Double): String {
  // Feet use grouping separators, so 12500 shows as "12,500". Meters divide by 3.28084, so 1000 ft
  // shows as "304.8".
  return if (pressureUnit == 0) "%,.0f".format(currentAltitudeFt)
  else "%.1f".format(currentAltitudeFt / 3.28084)
}

// ─────────────────────────────────────────────
//  Keypad entry handler — appends a character to the entry buffer, preventing
//  duplicate decimal points and letting the first character start a fresh entry.
// ─────────────────────────────────────────────
private fun appendChar(
  isGpsMode: Boolean,
  hasStartedEntry: MutableState<Boolean>,
  enteredText: MutableState<String>,
  ch: String,
) {
  // In GPS mode the keypad has no effect.
  if (isGpsMode) return
  if (!hasStartedEntry.value) {
    // The first key replaces whatever the buffer held, so a new entry never extends a stale value.
    enteredText.value = ch; hasStartedEntry.value = true
  } else {
    // A second decimal point is ignored so the buffer stays parseable as one number.
    if (ch == "." && enteredText.value.contains(".")) return
    // The buffer is capped at 6 characters, and further keys are silently dropped.
    if (enteredText.value.length < 6) enteredText.value += ch
  }
}

// ─────────────────────────────────────────────
//  Clears manual entry state.
// ─────────────────────────────────────────────
private fun clearEntry(
  isGpsMode: Boolean,
  enteredText: MutableState<String>,
  hasStartedEntry: MutableState<Boolean>,
) {
  if (isGpsMode) return
  enteredText.value = ""; hasStartedEntry.value = false
}

// ─────────────────────────────────────────────
//  Applies the entered value as manual pressure — clamps to a realistic range
//  based on pressureUnit (inHg or hPa), converts to hPa, and clears the entry
//  buffer.
// ─────────────────────────────────────────────
private fun applyPressure(
  isGpsMode: Boolean,
  pressureUnit: Int,
  onPressureSet: (Float) -> Unit,
  enteredText: MutableState<String>,
  hasStartedEntry: MutableState<Boolean>,
) {
  if (isGpsMode) return
  // Unparseable text returns without calling onPressureSet, and the entry is left open for further
  // keys.
  val v = enteredText.value.toFloatOrNull() ?: return
  val mb = if (pressureUnit == 0)
    // Clamping happens in inHg before converting, so the result stays within about 951.6 to 1049.4
    // hPa. For example, 29.92 becomes about 1013.2 hPa.
    v.coerceIn(28.10f, 30.99f) * 33.8639f  // inHg → hPa
  else
    v.coerceIn(946f, 1050f)  // hPa direct
  onPressureSet(mb)
  // The entry is cleared only after a successful set, so the display falls back to the applied
  // pressure.
  clearEntry(isGpsMode, enteredText, hasStartedEntry)
}

@Composable
private fun CircleBtn(
        btnFontSp: TextUnit,
        btn: Dp,
        dim: Color,
        dimTxt: Color,
        label: String,
        bg: Color,
        enabled: Boolean = true,
        fontSp: TextUnit = btnFontSp,
        size: Dp = btn,
        onClick: () -> Unit,
) {
  Box(
          modifier =
                  Modifier.size(size)
                          .background(if (enabled) bg else dim, CircleShape)
                          .clickable(enabled = enabled, onClick = onClick),
          contentAlignment = Alignment.Center,
  ) {
    Text(
            text = label,
            color = if (enabled) Color.White else dimTxt,
            fontSize = fontSp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
    )
  }
}
