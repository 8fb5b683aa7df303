package com.example.virtualcockpit

import android.graphics.Color as AndroidColor
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp

// The altimeter composable: a dial drawn on a canvas with a rotating needle
// set per digit, a Kollsman pressure window, and a tap target over that window.

// ─── Altimeter ────────────────────────────────────────────────────────────────

@Composable
fun Altimeter(
    altitude: Double,
    instrumentSize: Int,
    altimeterMode: Int,
    kollsmanPressureMb: Float,
    kollsmanUnit: Int,
    onKollsmanWindowTap: () -> Unit
) {
    val halfDp = instrumentSize * 0.5f
    val dialRadiusDp = halfDp * 0.85f
    // Kollsman window placement inside the dial, below the center hub.
    // Fractions are of dial radius.
    val kollsmanWxFrac = 0.05f    // centre x offset
    val kollsmanWyFrac = 0.32f    // centre y offset
    val kollsmanWhFrac = 0.4375f  // width
    val kollsmanWvFrac = 0.225f   // height

    // Kollsman touch area: matches the painted window rect
    val kollsmanWxDp   = halfDp + dialRadiusDp * kollsmanWxFrac
    val kollsmanWyDp   = halfDp + dialRadiusDp * kollsmanWyFrac
    val kollsmanWDp    = dialRadiusDp * kollsmanWhFrac
    val kollsmanHDp    = dialRadiusDp * kollsmanWvFrac
    // These values are in dp units. They reuse the drawing fractions, so once converted with .dp
    // the tap box lands on the painted window at any density.
    val kollsmanTapLeft = (kollsmanWxDp - kollsmanWDp / 2f).dp
    val kollsmanTapTop  = (kollsmanWyDp - kollsmanHDp / 2f).dp
    val kollsmanTapW    = kollsmanWDp.dp
    val kollsmanTapH    = kollsmanHDp.dp

    // TopStart alignment makes the touch box's offset count from the instrument's top-left corner,
    // like the canvas coordinates.
    Box(
        modifier = Modifier.size(instrumentSize.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val cx = size.width / 2; val cy = size.height / 2
            // Taking the smaller side keeps the dial inside a non-square canvas. In the square box
            // this equals dialRadiusDp scaled by density.
            val r = (minOf(size.width, size.height) / 2f) * 0.85f
            drawCircle(Color.Black, r, Offset(cx, cy))
            drawCircle(Color.White, r, Offset(cx, cy), style = Stroke(4f))

            // Ticks every 200 ft, major ticks every 1000 ft
            for (i in 0 until 50) {
                val ft = i * 200
                val isMajor = ft % 1000 == 0
                // There are 50 steps of 7.2°, starting at -90° so the first tick is at 12 o'clock.
                // Five 200 ft ticks span one 36° digit, so every fifth tick is major.
                val angleRad = Math.toRadians(-90.0 + i * 7.2) // 50 ticks = 360°
                val tickStartFrac = if (isMajor) 0.82f else 0.90f
                val tickW = if (isMajor) 3f else 1.5f
                val p1 = Offset(
                    cx + (r * tickStartFrac * Math.cos(angleRad)).toFloat(),
                    cy + (r * tickStartFrac * Math.sin(angleRad)).toFloat()
                )
                val p2 = Offset(
                    cx + (r * Math.cos(angleRad)).toFloat(),
                    cy + (r * Math.sin(angleRad)).toFloat()
                )
                drawLine(Color.White, p1, p2, tickW)
            }

            // Altitude digits 0–9 around the dial (each step = 1000 ft)
            for (i in 0..9) {
                // Subtracting 90° puts digit 0 at the top, matching the hands, which are drawn
                // pointing up at zero rotation.
                val angle = i * 36.0 - 90.0
                val angleRad = Math.toRadians(angle)
                val tx = cx + (r * 0.72f * Math.cos(angleRad)).toFloat()
                val ty = cy + (r * 0.72f * Math.sin(angleRad)).toFloat()
                drawContext.canvas.nativeCanvas.drawText(
                    "$i", tx, ty + 18f,
                    Paint().apply {
                        color = AndroidColor.WHITE
                        textSize = 46f
                        textAlign = Paint.Align.CENTER
                    }
                )
            }

            // Kollsman window with inner text based on mode and unit
            val wPx = r * kollsmanWhFrac
            val hPx = r * kollsmanWvFrac
            val wxPx = cx + r * kollsmanWxFrac
            val wyPx = cy + r * kollsmanWyFrac
            drawRect(
                color = Color.Black,
                topLeft = Offset(wxPx - wPx / 2, wyPx - hPx / 2),
                size = Size(wPx, hPx)
            )
            drawRect(
                color = Color.White,
                topLeft = Offset(wxPx - wPx / 2, wyPx - hPx / 2),
                size = Size(wPx, hPx),
                style = Stroke(1.5f)
            )

            // Mode 0 shows GPS, mode 2 shows QFE, and any other mode shows the pressure setting.
            val windowText = when (altimeterMode) {
                0    -> "GPS"
                2    -> "QFE"
                else -> if (kollsmanUnit == 0) "%.2f".format(kollsmanPressureMb / 33.8639f)
                        else "%.0f".format(kollsmanPressureMb)
            }
            drawContext.canvas.nativeCanvas.drawText(
                windowText, wxPx, wyPx + 7f,
                Paint().apply {
                    color = AndroidColor.WHITE
                    textSize = 22f
                    textAlign = Paint.Align.CENTER
                }
            )

            // Long hand: 10,000 ft
            val longAngle = (altitude / 10000.0 % 10.0 * 36.0)
            rotate(degrees = longAngle.toFloat(), pivot = Offset(cx, cy)) {
                drawLine(
                    Color.White,
                    Offset(cx, cy),
                    Offset(cx, cy - r * 0.83f),
                    strokeWidth = 3f,
                    cap = StrokeCap.Butt
                )
                // The triangle's tip meets the line end at 0.83r, and its base lies out at 0.95r.
                val trianglePath = Path().apply {
                    moveTo(cx - 18f, cy - r * 0.95f)
                    lineTo(cx + 18f, cy - r * 0.95f)
                    lineTo(cx, cy - r * 0.83f)
                    close()
                }
                drawPath(trianglePath, Color.White)
            }

            // 1,000 ft thick hand
            val medAngle = (altitude / 1000.0 % 10.0 * 36.0)
            rotate(degrees = medAngle.toFloat(), pivot = Offset(cx, cy)) {
                drawLine(
                    Color.White,
                    Offset(cx, cy),
                    Offset(cx, cy - r * 0.45f),
                    strokeWidth = 12f,
                    cap = StrokeCap.Round
                )
            }

            // 100 ft short hand
            val shortAngle = (altitude / 100.0 % 10.0 * 36.0)
            rotate(degrees = shortAngle.toFloat(), pivot = Offset(cx, cy)) {
                drawLine(
                    Color.White,
                    Offset(cx, cy),
                    Offset(cx, cy - r * 0.80f),
                    strokeWidth = 6f,
                    cap = StrokeCap.Round
                )
            }

            // Center hub
            drawCircle(Color.White, 10f, Offset(cx, cy))
        }

        // Invisible touch area over the Kollsman window
        Box(
            modifier = Modifier
                .offset(x = kollsmanTapLeft, y = kollsmanTapTop)
                .size(kollsmanTapW, kollsmanTapH)
                .clickable { onKollsmanWindowTap() }
        )
    }
}
