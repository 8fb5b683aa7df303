/*
 * Shows the aircraft altitude and barometer setting and lets the user type a new setting on a
 * keypad, which is passed to the caller in millibars. KollsmanPopup keeps two remembered states,
 * the typed text and a started flag, that appendChar, clearEntry, applyPressure and
 * formatBarometer read and write. The caller owns the mode, unit and stored pressures, and it
 * learns of changes only through the callbacks. Until a key is pressed the barometer box shows the
 * stored pressure. After that it shows the raw typed text until SET, C, STD or a unit change
 * resets the entry.
 */
package com.example.virtualcockpit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Keypad dialog for the altimeter's Kollsman window: shows altitude and barometer,
 * lets the user switch units, reset to standard pressure and type a new setting.
 */
@Composable
fun KollsmanPopup(
    altimeterMode: Int,
    qnhPressureMb: Float,
    qfePressureMb: Float,
    pressureUnit: Int,
    currentAltitudeFt: Double,
    onPressureSet: (Float) -> Unit,
    onStd: () -> Unit,
    onUnitToggle: () -> Unit,
    onDismiss: () -> Unit
) {
    val isGpsMode = altimeterMode == 0
    // Mode 2 reads QFE. Every other value falls back to QNH, including mode 0, where the box shows
    // GPS instead.
    val activePressureMb = if (altimeterMode == 2) qfePressureMb else qnhPressureMb

    // remember keeps the entry across recompositions, but it starts empty each time the dialog
    // enters composition.
    val enteredText = remember { mutableStateOf("") }
    // This flag chooses what the barometer box shows: the stored pressure while it is false, and
    // the typed text once it is true.
    val hasStartedEntry = remember { mutableStateOf(false) }

    // A pending entry is discarded whenever the unit changes
    LaunchedEffect(pressureUnit) {
        // Typed digits belong to the old unit, and applyPressure would convert them by the new
        // unit's rule. The effect also runs once on first composition, when both states are
        // already empty.
        enteredText.value = ""
        hasStartedEntry.value = false
    }

    // Button size is derived from the available screen height
    val screenH = LocalConfiguration.current.screenHeightDp
    // The floor keeps short screens usable. Any screen height below 272 dp gives availH 240, so
    // btnDp is (240-68)/6.36 ≈ 27, which is clamped up to 34.
    val availH = (screenH - 32).coerceAtLeast(240)
    // Example: screenH 400 gives availH 368 and btnDp 300/6.36 ≈ 47.2. That value then gives gap ≈
    // 5.7, display font ≈ 24.5 sp and button font ≈ 17 sp. A screenH of 800 would give about 110,
    // which is clamped to 56.
    val btnDp = ((availH - 68) / 6.36).coerceIn(34.0, 56.0)
    val btn = btnDp.toFloat().dp
    val gap = (0.12 * btnDp).coerceAtLeast(4.0).toFloat().dp
    val xBtn = (0.6 * btnDp).toFloat().dp
    val displayFontSp = (btnDp * 0.52).coerceIn(15.0, 28.0).sp
    val labelFontSp = (btnDp * 0.28).coerceIn(9.0, 14.0).sp
    val btnFontSp = (btnDp * 0.36).coerceIn(12.0, 20.0).sp
    val xFontSp = (btnDp * 0.36).coerceIn(12.0, 18.0).sp
    // Both readout boxes grow linearly with btnDp. At btnDp 47.2 this is 0.52·47.2·0.62·6+16 ≈ 107
    // dp.
    val boxW = (0.52 * btnDp * 0.62 * 6 + 16).toFloat().dp
    val boxH = btn

    val digitBg = Color(0xFF444444)
    val dim     = Color(0xFF282828)
    val dimTxt  = Color(0xFF555555)
    val modeBg  = Color(0xFF9955CC)
    val unitsBg = Color(0xFF2255AA)
    val setBg   = Color(0xFFCC6600)
    val stdBg   = Color(0xFF00AACC)
    val clearBg = Color(0xFF662222)
    val decBg   = Color(0xFF226622)
    val xBg     = Color(0xFFCCCCCC)

    // The keypad is disabled while the altimeter follows GPS
    val numEnabled = !isGpsMode

    // Turning off the platform default width lets the dialog wrap the computed widths instead of
    // being stretched to the standard dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Column(
            modifier = Modifier
                .background(Color(0xFF1A1A1A), RoundedCornerShape(12.dp))
                .border(2.dp, Color(0xFF555555), RoundedCornerShape(12.dp))
                .padding(12.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text     = if (pressureUnit == 0) "ALTITUDE (ft)" else "ALTITUDE (m)",
                        color    = Color.White,
                        fontSize = labelFontSp
                    )
                    Spacer(Modifier.height(4.dp))
                    Box(
                        modifier = Modifier
                            .size(boxW, boxH)
                            .background(Color.Black, RoundedCornerShape(6.dp))
                            .border(1.5.dp, Color.White, RoundedCornerShape(6.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text       = formatAltitude(pressureUnit, currentAltitudeFt),
                            color      = Color.Green,
                            fontSize   = displayFontSp,
                            fontFamily = FontFamily.Monospace,
                            maxLines   = 1
                        )
                    }
                }

                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text     = if (pressureUnit == 0) "BAROMETER (inHg)" else "BAROMETER (hPa)",
                        color    = Color.White,
                        fontSize = labelFontSp
                    )
                    Spacer(Modifier.height(4.dp))
                    Box(
                        modifier = Modifier
                            .size(boxW, boxH)
                            .background(Color.Black, RoundedCornerShape(6.dp))
                            .border(1.5.dp, Color.White, RoundedCornerShape(6.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // In GPS mode the box shows the literal label, and typing cannot begin
                        // because every entry helper returns early.
                        Text(
                            text       = if (isGpsMode) "GPS"
                                         else formatBarometer(pressureUnit, activePressureMb, hasStartedEntry, enteredText),
                            color      = Color.Green,
                            fontSize   = displayFontSp,
                            fontFamily = FontFamily.Monospace,
                            maxLines   = 1
                        )
                    }
                }

                // The close button has no enabled check, so it dismisses the dialog in every mode,
                // the same as a dismiss request.
                Box(
                    modifier = Modifier
                        .size(xBtn)
                        .background(xBg, CircleShape)
                        .clickable { onDismiss() },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text       = "\u2715",
                        color      = Color.DarkGray,
                        fontSize   = xFontSp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(Modifier.height(8.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(gap * 2)) {
                Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                    Text(text = "MODE", color = Color.White, fontSize = labelFontSp)
                    Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                        // Every mode other than 0 and 2 is labelled QNH, which matches the
                        // pressure chosen for activePressureMb.
                        val modeLabel = when (altimeterMode) {
                            0    -> "GPS"
                            2    -> "QFE"
                            else -> "QNH"
                        }
                        CircleBtn(btnFontSp, btn, dim, dimTxt, modeLabel, modeBg, true, onClick = {})
                        // SET commits the typed text. If nothing parseable has been typed,
                        // applyPressure leaves the entry untouched.
                        CircleBtn(btnFontSp, btn, dim, dimTxt, "SET", setBg, numEnabled, onClick = {
                            applyPressure(isGpsMode, pressureUnit, onPressureSet, enteredText, hasStartedEntry)
                        })
                    }

                    Spacer(Modifier.height(gap))

                    Text(text = "UNITS", color = Color.White, fontSize = labelFontSp)
                    Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                        // The units toggle stays enabled in GPS mode. The caller flips
                        // pressureUnit, and that change triggers the reset effect above.
                        CircleBtn(
                            btnFontSp, btn, dim, dimTxt,
                            if (pressureUnit == 0) "inHg" else "hPa",
                            unitsBg, true, onClick = onUnitToggle
                        )
                        // The entry is cleared after onStd, so the display goes back to the stored
                        // pressure instead of keeping stale typed text.
                        CircleBtn(btnFontSp, btn, dim, dimTxt, "STD", stdBg, numEnabled, onClick = {
                            onStd()
                            clearEntry(isGpsMode, enteredText, hasStartedEntry)
                        })
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                    val keyRows = listOf(
                        listOf("1", "2", "3"),
                        listOf("4", "5", "6"),
                        listOf("7", "8", "9"),
                        listOf("C", "0", ".")
                    )
                    for (keyRow in keyRows) {
                        Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                            for (key in keyRow) {
                                // C and the decimal point get their own colours, and every other
                                // key uses the digit colour.
                                val keyBg = when (key) {
                                    "C"  -> clearBg
                                    "."  -> decBg
                                    else -> digitBg
                                }
                                // Every key, C included, shares numEnabled, so the whole keypad
                                // goes dim and ignores taps in GPS mode.
                                CircleBtn(btnFontSp, btn, dim, dimTxt, key, keyBg, numEnabled, onClick = {
                                    if (key == "C") {
                                        clearEntry(isGpsMode, enteredText, hasStartedEntry)
                                    } else {
                                        appendChar(isGpsMode, hasStartedEntry, enteredText, key)
                                    }
                                })
                            }
                        }
                    }
                }
            }
        }
    }
}

private fun clearEntry(isGpsMode: Boolean, enteredText: MutableState<String>, hasStartedEntry: MutableState<Boolean>) {
    // The GPS guard keeps the entry untouched even if this is called while the keys are disabled.
    if (isGpsMode) return
    enteredText.value = ""
    hasStartedEntry.value = false
}

/**
 * Builds the entry one key at a time. For example, 2, 9, ., 9, 2 gives "29.92", and a second "."
 * is ignored.
 */
private fun appendChar(isGpsMode: Boolean, hasStartedEntry: MutableState<Boolean>, enteredText: MutableState<String>, ch: String) {
    if (isGpsMode) return
    if (!hasStartedEntry.value) {
        // The first key flips the flag, so the display switches from the stored pressure to the
        // typed text.
        hasStartedEntry.value = true
        enteredText.value = ch
    } else {
        if (ch == "." && "." in enteredText.value) return
        // The cap allows at most seven characters, for example "1013.25". Any key beyond that is
        // dropped.
        if (enteredText.value.length >= 7) return
        enteredText.value += ch
    }
}

/**
 * A disabled button takes the dim fill and text colours, and clickable(enabled = false) ignores
 * taps. The fontSp and size parameters default to the shared button values.
 */
@Composable
private fun CircleBtn(
    btnFontSp: TextUnit,
    btn: Dp,
    dim: Color,
    dimTxt: Color,
    label: String,
    bg: Color,
    enabled: Boolean,
    fontSp: TextUnit = btnFontSp,
    size: Dp = btn,
    onClick: () -> Unit
) {
    val fill      = if (enabled) bg else dim
    val textColor = if (enabled) Color.White else dimTxt

    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(fill)
            .border(1.5.dp, Color.White, CircleShape)
            .clickable(enabled = enabled) { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text       = label,
            color      = textColor,
            fontSize   = fontSp,
            fontWeight = if (label.length <= 1) FontWeight.Black else FontWeight.Bold,
            textAlign  = TextAlign.Center
        )
    }
}

/**
 * Turns the typed text into millibars and hands the result to onPressureSet.
 */
private fun applyPressure(
    isGpsMode: Boolean,
    pressureUnit: Int,
    onPressureSet: (Float) -> Unit,
    enteredText: MutableState<String>,
    hasStartedEntry: MutableState<Boolean>
) {
    if (isGpsMode) return
    // An empty string or a lone "." does not parse, so the method returns here and keeps the
    // pending entry for more typing.
    val v = enteredText.value.toDoubleOrNull() ?: return
    // Unit 0 means inHg, converted at 33.8639 mb per inHg: 29.92 becomes ≈ 1013.21 mb. Any other
    // unit is taken as already in hPa, which equals mb.
    val mb = if (pressureUnit == 0) (v * 33.8639).toFloat() else v.toFloat()
    onPressureSet(mb)
    // After a commit the entry resets, so the box shows the stored pressure as the caller now
    // reports it.
    enteredText.value = ""
    hasStartedEntry.value = false
}

/**
 * Metres are feet times 0.3048, and %.0f rounds to whole units, so 1000 ft shows as 305 m.
 */
private fun formatAltitude(pressureUnit: Int, currentAltitudeFt: Double): String =
    if (pressureUnit == 0) String.format("%.0f", currentAltitudeFt)
    else                   String.format("%.0f", currentAltitudeFt * 0.3048)

/**
 * Before any key is pressed this shows the stored pressure, divided by 33.8639 for inHg: 1013.25
 * mb becomes 29.92. After that it returns the typed text exactly as entered. String.format follows
 * the default locale, so the decimal separator may be a comma.
 */
private fun formatBarometer(
    pressureUnit: Int,
    activePressureMb: Float,
    hasStartedEntry: MutableState<Boolean>,
    enteredText: MutableState<String>
): String {
    if (!hasStartedEntry.value) {
        return if (pressureUnit == 0)
            String.format("%.2f", activePressureMb / 33.8639f)
        else
            String.format("%.2f", activePressureMb)
    }
    return enteredText.value
}
