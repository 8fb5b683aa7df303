/*
 * Draws a round heading instrument with Compose. A Canvas paints a black dial. It then rotates a
 * compass card of letters, numbers and ticks about the centre. After that it draws a fixed yellow
 * lubber line and a small box with the source text, both unrotated. A transparent clickable Box
 * sits over that box and calls onSourceClick. Canvas sizes are in pixels and the layout is in dp,
 * so the touch target converts the same pixel sizes to line up.
 */
package com.example.virtualcockpit

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * instrumentSize is the square side in dp. Heading is in degrees: with 90, the card turns 90
 * degrees anticlockwise, so E, drawn at the right, comes to the top.
 */
@Composable
fun HeadingIndicator(
    heading: Double,
    source: String,
    instrumentSize: Int,
    onSourceClick: () -> Unit
) {
    Box(modifier = Modifier.size(instrumentSize.dp)) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val center = Offset(size.width / 2, size.height / 2)
            // Leaves a margin inside the square: a 300 by 300 pixel canvas gives a radius of
            // 127.5.
            val radius = size.minDimension / 2 * 0.85f

            // Dial face and rim
            drawCircle(Color.Black, radius, center)
            drawCircle(Color.White, radius, center, style = Stroke(4f))

            // Compass card turns opposite to the heading so the current heading sits at the top
            rotate(degrees = -heading.toFloat(), pivot = center) {
                // Cardinal letters
                val labels = listOf("N", "E", "S", "W")
                val angles = listOf(0, 90, 180, 270)
                for (i in labels.indices) {
                    val angle = angles[i]
                    // Subtracting 90 puts 0 degrees at the top, because screen y grows downward: 0
                    // gives cos 0 and sin -1, a point straight above the centre.
                    val rad = Math.toRadians(angle.toDouble() - 90)
                    val x = center.x + (radius * 0.62f * cos(rad)).toFloat()
                    val y = center.y + (radius * 0.62f * sin(rad)).toFloat()
                    // drawText places the baseline at y, so adding 25 moves it below the computed
                    // point and the 70 pixel letters sit about on their ring position.
                    drawContext.canvas.nativeCanvas.drawText(
                        labels[i], x, y + 25f,
                        Paint().apply {
                            color = android.graphics.Color.WHITE
                            textSize = 70f
                            textAlign = Paint.Align.CENTER
                            isFakeBoldText = true
                        }
                    )
                }

                // Intermediate headings in tens of degrees
                val numbers = listOf(30, 60, 120, 150, 210, 240, 300, 330)
                for (angle in numbers) {
                    val rad = Math.toRadians(angle.toDouble() - 90)
                    val x = center.x + (radius * 0.62f * cos(rad)).toFloat()
                    val y = center.y + (radius * 0.62f * sin(rad)).toFloat()
                    // Integer division drops the last digit, so 120 is shown as 12.
                    val text = (angle / 10).toString()
                    drawContext.canvas.nativeCanvas.drawText(
                        text, x, y + 18f,
                        Paint().apply {
                            color = android.graphics.Color.WHITE
                            textSize = 50f
                            textAlign = Paint.Align.CENTER
                        }
                    )
                }

                // Tick marks every 10 degrees, longer every 30 degrees
                for (i in 0 until 36) {
                    val deg = i * 10
                    val rad = Math.toRadians(deg.toDouble() - 90)
                    // Every third tick, one per 30 degrees, starts further in. With radius 127.5
                    // that gives about 19 pixels against 10.
                    val inner = if (i % 3 == 0) 0.85f else 0.92f
                    val start = Offset(
                        center.x + (radius * inner * cos(rad)).toFloat(),
                        center.y + (radius * inner * sin(rad)).toFloat()
                    )
                    val end = Offset(
                        center.x + (radius * cos(rad)).toFloat(),
                        center.y + (radius * sin(rad)).toFloat()
                    )
                    drawLine(Color.White, start, end, strokeWidth = 2f)
                }
            }

            // Fixed lubber line at the top
            drawLine(
                Color.Yellow,
                Offset(center.x, center.y - radius * 0.95f),
                Offset(center.x, center.y - 0.75f * radius),
                strokeWidth = 6f,
                cap = StrokeCap.Round
            )

            // Heading source box in the middle of the dial
            val boxWidth = 75f
            // These sizes are pixels, so the box keeps the same pixel size at every screen
            // density.
            val boxHeight = 36f
            // The black fill covers the card behind the centre before the outline and text are
            // drawn.
            drawRect(
                Color.Black,
                topLeft = Offset(center.x - boxWidth / 2, center.y - boxHeight / 2),
                size = Size(boxWidth, boxHeight)
            )
            drawRect(
                Color.White,
                topLeft = Offset(center.x - boxWidth / 2, center.y - boxHeight / 2),
                size = Size(boxWidth, boxHeight),
                style = Stroke(1.5f)
            )
            // Baseline 10 pixels below centre puts the 30 pixel text about in the middle of the
            // box.
            drawContext.canvas.nativeCanvas.drawText(
                source, center.x, center.y + 10f,
                Paint().apply {
                    color = android.graphics.Color.WHITE
                    textSize = 30f
                    textAlign = Paint.Align.CENTER
                }
            )
        }

        // Touch target over the source box, whose size is drawn in pixels
        val boxWidth = with(LocalDensity.current) { 75f.toDp().value }
        val boxHeight = with(LocalDensity.current) { 36f.toDp().value }
        // This touch area is centred on the dial in dp. With instrumentSize 300 at density 1 it
        // sits at (112.5, 132) dp.
        Box(
            modifier = Modifier
                .offset(
                    (instrumentSize / 2f - boxWidth / 2f).dp,
                    (instrumentSize / 2f - boxHeight / 2f).dp
                )
                .size(boxWidth.dp, boxHeight.dp)
                .clickable { onSourceClick() }
        )
    }
}
