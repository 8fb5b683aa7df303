/*
 * Draws a turn coordinator gauge on a Compose Canvas that fills a square of instrumentSize dp. A
 * bank angle derived from turnRate rotates the miniature aircraft, lateralG shifts the slip ball,
 * and the source string is printed in a small box. A transparent Box laid over the canvas
 * re-derives that box's position from the same radius fractions, in dp instead of pixels, so taps
 * on it call onSourceClick. Text sizes, the ball size and several offsets are fixed pixel values,
 * while the rest of the geometry scales with the radius.
 */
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
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp

// Turn coordinator instrument: a circular dial with its turn and lateral markings, the source box and
// the slip ball, drawn inside a box whose source box area is clickable to change the source.
@Composable
fun TurnCoordinator(turnRate: Double, lateralG: Float, source: String, instrumentSize: Int, onSourceClick: () -> Unit) {
    // TopStart alignment makes the overlay's offset count from the top-left corner, the same
    // origin the canvas uses.
    Box(modifier = Modifier.size(instrumentSize.dp), contentAlignment = Alignment.TopStart) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val centerX = size.width / 2f
            val centerY = size.height / 2f
            // The radius is 85% of half the smaller side, so a 200 px square gives an 85 px
            // radius.
            val radius = size.minDimension / 2f * .85f
            val center = Offset(centerX, centerY)
            drawCircle(color = Color.Black, radius = radius, center = center)
            drawCircle(color = Color.White, radius = radius, center = center, style = Stroke(width = 4f))
            // The canvas y axis grows downward, so 165° and 15° sit slightly below horizontal,
            // just under the yellow level marks.
            val leftMark = Math.toRadians(165.0)
            val rightMark = Math.toRadians(15.0)
            // The labels sit at 65% of the radius, and the +12 px lowers the text baseline so the
            // glyph roughly centres on that point.
            drawContext.canvas.nativeCanvas.drawText("L", centerX + (radius * .65f * Math.cos(leftMark)).toFloat(), centerY + (radius * .65f * Math.sin(leftMark)).toFloat() + 12f, Paint().apply { color = AndroidColor.WHITE; textSize = 36f; textAlign = Paint.Align.CENTER })
            drawContext.canvas.nativeCanvas.drawText("R", centerX + (radius * .65f * Math.cos(rightMark)).toFloat(), centerY + (radius * .65f * Math.sin(rightMark)).toFloat() + 12f, Paint().apply { color = AndroidColor.WHITE; textSize = 36f; textAlign = Paint.Align.CENTER })
            listOf(leftMark, rightMark).forEach { a -> drawLine(color = Color.White, start = Offset(centerX + (radius * .82f * Math.cos(a)).toFloat(), centerY + (radius * .82f * Math.sin(a)).toFloat()), end = Offset(centerX + (radius * .98f * Math.cos(a)).toFloat(), centerY + (radius * .98f * Math.sin(a)).toFloat()), strokeWidth = 4f) }
            // These yellow marks at 0° and 180° are the wings-level reference and run longer and
            // thicker than the white bank marks.
            listOf(Math.toRadians(180.0), Math.toRadians(0.0)).forEach { a -> drawLine(color = Color.Yellow, start = Offset(centerX + (radius * .74f * Math.cos(a)).toFloat(), centerY + (radius * .74f * Math.sin(a)).toFloat()), end = Offset(centerX + (radius * .98f * Math.cos(a)).toFloat(), centerY + (radius * .98f * Math.sin(a)).toFloat()), strokeWidth = 6f) }
            drawLine(color = Color.White, start = Offset(centerX, centerY - radius * .88f), end = Offset(centerX, centerY - radius * .98f), strokeWidth = 4f)
            // Each 3 units of turnRate give 15° of bank, so 3 gives 15°, 6 gives 30°, and 9 is
            // clamped to 30°. Positive values rotate clockwise, which lowers the right wing.
            val bank = (turnRate / 3.0 * 15.0).coerceIn(-30.0, 30.0).toFloat()
            // Only the three aircraft lines are drawn under the rotation, so every later element
            // stays level.
            withTransform({ rotate(bank, center) }) {
                drawLine(color = Color.White, start = Offset(centerX, centerY - 25f), end = Offset(centerX, centerY + 25f), strokeWidth = 6f, cap = StrokeCap.Round)
                drawLine(color = Color.White, start = Offset(centerX - radius * .45f, centerY), end = Offset(centerX + radius * .45f, centerY), strokeWidth = 6f, cap = StrokeCap.Round)
                drawLine(color = Color.White, start = Offset(centerX - 20f, centerY - 10f), end = Offset(centerX + 20f, centerY - 10f), strokeWidth = 4f, cap = StrokeCap.Round)
            }
            drawContext.canvas.nativeCanvas.drawText("2 MIN", centerX, centerY + radius * .55f, Paint().apply { color = AndroidColor.WHITE; textSize = 28f; textAlign = Paint.Align.CENTER })
            // The box is centred horizontally, 35% of the radius above centre, and measures 35% by
            // 20% of the radius. The overlay below depends on these fractions.
            val bx = centerX; val by = centerY - radius * .35f; val bw = radius * .35f; val bh = radius * .20f
            drawRect(color = Color.Black, topLeft = Offset(bx - bw / 2f, by - bh / 2f), size = Size(bw, bh))
            drawRect(color = Color.White, topLeft = Offset(bx - bw / 2f, by - bh / 2f), size = Size(bw, bh), style = Stroke(width = 1.5f))
            // drawText positions by baseline, so +6 px lowers 20 px text to sit near the box's
            // vertical middle.
            drawContext.canvas.nativeCanvas.drawText(source, bx, by + 6f, Paint().apply { color = AndroidColor.WHITE; textSize = 20f; textAlign = Paint.Align.CENTER })
            val slipY = centerY + radius * .75f; val tubeWidth = radius * .60f; val tubeHeight = 28f
            drawRect(color = Color(0xFF606060), topLeft = Offset(centerX - tubeWidth / 2f, slipY - tubeHeight / 2f), size = Size(tubeWidth, tubeHeight))
            drawRect(color = Color.White, topLeft = Offset(centerX - tubeWidth / 2f, slipY - tubeHeight / 2f), size = Size(tubeWidth, tubeHeight), style = Stroke(width = 2f))
            // Two lines at ±14 px mark the centred zone for the ball, and this spacing does not
            // scale with the instrument.
            listOf(-28f / 2f, 28f / 2f).forEach { ox -> drawLine(color = Color.White, start = Offset(centerX + ox, slipY - tubeHeight / 2f), end = Offset(centerX + ox, slipY + tubeHeight / 2f), strokeWidth = 3f) }
            val ballWidth = 24f; val maxOff = tubeWidth / 2f - ballWidth / 2f - 4f
            // lateralG 0.05 moves the ball 13.75 px. maxOff keeps the whole ball plus 4 px inside
            // the tube: (tubeWidth/2) - 12 - 4.
            val ballOff = (lateralG * 275f).coerceIn(-maxOff, maxOff)
            // A black fill followed by a white ring draws the ball on top of the grey tube and its
            // markers.
            drawCircle(color = Color.Black, radius = ballWidth / 2f, center = Offset(centerX + ballOff, slipY))
            drawCircle(color = Color.White, radius = ballWidth / 2f, center = Offset(centerX + ballOff, slipY), style = Stroke(width = 2f))
        }
        // Clickable overlay matching the source box drawn on the canvas
        val sourceBoxWidth = instrumentSize * 0.5f * 0.85f * 0.35f
        // The dp values mirror the canvas fractions of radius = instrumentSize × 0.5 × 0.85. For
        // instrumentSize 200 this gives a width and rise of 29.75 and a height of 17.
        val sourceBoxHeight = instrumentSize * 0.5f * 0.85f * 0.20f
        val sourceBoxRise = instrumentSize * 0.5f * 0.85f * 0.35f
        // For size 200, x = 100 − 14.875 = 85.125 dp and y = 100 − 29.75 − 8.5 = 61.75 dp, which
        // is the box's top-left corner on the canvas.
        Box(modifier = Modifier.offset(x = (instrumentSize/2f - sourceBoxWidth/2f).dp, y = (instrumentSize/2f - sourceBoxRise - sourceBoxHeight/2f).dp).size(width = sourceBoxWidth.dp, height = sourceBoxHeight.dp).clickable { onSourceClick() })
    }
}
