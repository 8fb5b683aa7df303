/*
 * Draws a square frame around the caller's content: a black ring, four screws on the diagonals
 * and, when requested, a larger knob in place of the lower-left screw. Every radius is computed
 * once from instrumentSize in dp units. The Canvas multiplies them by a scale to get pixels, while
 * the clickable overlay uses them unscaled as dp offsets. The children are stacked in order: the
 * drawing first, then the optional touch box, then the content, which is centred on top and
 * smaller than the frame.
 */
package com.example.virtualcockpit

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
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

// Draws a bezel ring, screws and an optional knob around the instrument content.
@Composable
fun InstrumentWithBezel(
    instrumentSize: Int,
    bottomLeftKnob: Boolean = false,
    onBottomLeftKnobClick: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // Worked example for instrumentSize 200: the display radius is 85, and the ring spans 85 to
    // 92.65, so it is 7.65 wide.
    val displayRadius = instrumentSize * 0.85f / 2.0f
    val ringInnerRadius = displayRadius * 1.0f
    val ringOuterRadius = displayRadius * 1.09f
    val ringWidth = ringOuterRadius - ringInnerRadius
    val screwRadius = instrumentSize * 0.05f
    val knobRadius = screwRadius * 1.8f
    val screwDistance = screwRadius * 0.5f
    val ringMidRadius = (ringInnerRadius + ringOuterRadius) / 2.0f
    val screwCenterRadius = ringOuterRadius + screwDistance + screwRadius
    val knobCenterRadius = ringOuterRadius + screwDistance + knobRadius
    // For 200 this is 185.3 + 10 + 36 = 231.3, which truncates to 231, and adding 4 gives 235.
    val totalSize = ((ringOuterRadius * 2.0f) + (screwDistance * 2.0f) + (knobRadius * 2.0f)).toInt() + 4

    Box(
        modifier = Modifier.size(totalSize.dp),
        contentAlignment = Alignment.Center
    ) {
        // 1. Dibujar anillo negro y tornillos
        Canvas(modifier = Modifier.fillMaxSize()) {
            val centerX = size.width / 2f
            val centerY = size.height / 2f
            // Gives pixels per dp unit, because the canvas width in pixels corresponds to
            // totalSize dp.
            val scale = size.width / totalSize
            // A stroke is centred on its path, so drawing at the mid radius with the ring's width
            // fills the band from the inner radius to the outer radius.
            val mRad = ringMidRadius * scale
            val sRad = screwRadius * scale
            val sCRad = screwCenterRadius * scale
            val kCRad = knobCenterRadius * scale

            // --- ANILLO PRINCIPAL NEGRO ---
            drawArc(
                color = Color.Black, startAngle = 0f, sweepAngle = 360f, useCenter = false,
                topLeft = Offset(centerX - mRad, centerY - mRad),
                size = Size(mRad * 2f, mRad * 2f),
                style = Stroke(width = ringWidth * scale)
            )

            // --- TORNILLOS EN LAS ESQUINAS ---
            val angles = listOf(45.0, 135.0, 225.0, 315.0)
            for (angle in angles) {
                val rad = Math.toRadians(angle)
                // The exact comparison with a Double matches because the angles are literals from
                // the list. With y pointing down, 135° gives a negative x and a positive y offset,
                // which places this slot at the lower left.
                if (angle == 135.0 && bottomLeftKnob) {
                    val kx = centerX + (kCRad * cos(rad)).toFloat()
                    val ky = centerY + (kCRad * sin(rad)).toFloat()
                    val kRad = knobRadius * scale
                    drawCircle(Color(0xFF444444), kRad, center = Offset(kx, ky))
                    drawCircle(Color.White, radius = kRad, center = Offset(kx, ky), style = Stroke(width = 2f))
                    // "Mira": 8 líneas radiales blancas
                    for (i in 0 until 8) {
                        // Eight spokes are drawn every 45°, each running from 40% to 85% of the
                        // knob radius.
                        val a = Math.toRadians(i * 45.0)
                        val lx1 = kx + (kRad * 0.4f * cos(a)).toFloat()
                        val ly1 = ky + (kRad * 0.4f * sin(a)).toFloat()
                        val lx2 = kx + (kRad * 0.85f * cos(a)).toFloat()
                        val ly2 = ky + (kRad * 0.85f * sin(a)).toFloat()
                        drawLine(Color.White, start = Offset(lx1, ly1), end = Offset(lx2, ly2), strokeWidth = 1.5f)
                    }
                } else {
                    val sx = centerX + (sCRad * cos(rad)).toFloat()
                    val sy = centerY + (sCRad * sin(rad)).toFloat()
                    drawCircle(Color(0xFF4A4A4A), sRad, center = Offset(sx, sy))
                    // Each arm of the cross reaches 70% of the screw radius on either side of the
                    // centre.
                    val lineLen = sRad * 0.7f
                    drawLine(Color(0xFF2A2A2A), start = Offset(sx - lineLen, sy), end = Offset(sx + lineLen, sy), strokeWidth = 2f)
                    drawLine(Color(0xFF2A2A2A), start = Offset(sx, sy - lineLen), end = Offset(sx, sy + lineLen), strokeWidth = 2f)
                }
            }
        }

        // perilla transparente para toque en esquina inferior izquierda
        if (bottomLeftKnob && onBottomLeftKnobClick != null) {
            // Uses the knob centre in dp without scale, so this touch area lines up with the drawn
            // knob.
            val rad = Math.toRadians(135.0)
            // The origin here is the top-left corner of the outer Box, so half of totalSize marks
            // the centre.
            val kx = (totalSize / 2f) + (knobCenterRadius * cos(rad)).toFloat()
            val ky = (totalSize / 2f) + (knobCenterRadius * sin(rad)).toFloat()
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(x = (kx - knobRadius).dp, y = (ky - knobRadius).dp)
                    .size((knobRadius * 2).dp)
                    .clickable { onBottomLeftKnobClick() }
            )
        }

        // 2. Contenido del instrumento
        Box(
            modifier = Modifier.size(instrumentSize.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The content Box is instrumentSize dp and is centred by the outer Box, leaving a
            // margin of (235 − 200) / 2 = 17.5 dp on each side in the example.
            content()
        }
    }
}
