/*
 * Draws a round vertical-speed dial on a Compose canvas, sized by instrumentSize in dp, and points
 * a needle at the given speed. Ticks, labels and needle each repeat the same mapping from feet per
 * minute to an angle. Changing the range or the zero position therefore means editing all three.
 * Drawing order matters: the black face goes first, and the needle and hub go last so they sit on
 * top.
 */
package com.example.virtualcockpit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun VerticalSpeedIndicator(verticalSpeed: Double, instrumentSize: Int) {
    Canvas(modifier = Modifier.size(instrumentSize.dp)) {
        // Taking 85% of half the smaller side keeps the ring and its 4px stroke inside the canvas,
        // even when the canvas is not square.
        val radius = size.minDimension / 2f * 0.85f
        val center = Offset(size.width / 2f, size.height / 2f)

        // Background
        drawCircle(color = Color.Black, radius = radius, center = center)
        drawCircle(color = Color.White, radius = radius, center = center, style = Stroke(width = 4f))

        // VSI ranges from -2000 to +2000 fpm, mapped to 0..360 degrees with 0 fpm on the left

        // Draw tick marks every 100 fpm
        for (i in -2000..2000 step 100) {
            val normalizedValue = i / 2000.0  // -1 to +1
            // Screen y grows downward, so 0 fpm maps to 180 degrees (left), +1000 to 270 (top) and
            // -1000 to 90 (bottom). Both ±2000 land at the right, so those two ticks overlap.
            val angleDeg = 180.0 + (normalizedValue * 180.0)
            val angleRad = Math.toRadians(angleDeg)

            // A negative value leaves zero remainder too, so -1000 and -500 are classed like their
            // positive twins.
            val isMajor = i % 1000 == 0  // Every 1000 fpm
            val isMedium = i % 500 == 0  // Every 500 fpm

            // Major is tested first because every multiple of 1000 is also a multiple of 500. For
            // example, a major tick spans 0.78 to 0.98 of the radius.
            val startRadius = when {
                isMajor -> radius * 0.78f
                isMedium -> radius * 0.83f
                else -> radius * 0.88f
            }
            val strokeWidth = when {
                isMajor -> 3f
                isMedium -> 2.5f
                else -> 1.5f
            }

            val start = Offset(
                x = center.x + (startRadius * cos(angleRad)).toFloat(),
                y = center.y + (startRadius * sin(angleRad)).toFloat()
            )
            val end = Offset(
                x = center.x + (radius * 0.98f * cos(angleRad)).toFloat(),
                y = center.y + (radius * 0.98f * sin(angleRad)).toFloat()
            )

            drawLine(Color.White, start, end, strokeWidth)
        }

        // Draw numbers in thousands of fpm
        val vsiLabels = listOf(
            0 to "0",
            500 to ".5",
            1000 to "1",
            1500 to "1.5",
            2000 to "2",
            -500 to ".5",
            -1000 to "1",
            -1500 to "1.5"
        )

        // Negative values reuse the positive text with no minus sign, and the UP/DN captions tell
        // the halves apart. -2000 has no entry because it shares the position of "2".
        for ((value, label) in vsiLabels) {
            val normalizedValue = value / 2000.0
            val angleDeg = 180.0 + (normalizedValue * 180.0)
            val angleRad = Math.toRadians(angleDeg)

            val textRadius = radius * 0.62f
            val x = center.x + (textRadius * cos(angleRad)).toFloat()
            val y = center.y + (textRadius * sin(angleRad)).toFloat()

            drawContext.canvas.nativeCanvas.apply {
                // drawText treats y as the text baseline, so the 15px shift lowers the label to
                // sit roughly centered on its angle point.
                drawText(
                    label,
                    x,
                    y + 15f,
                    android.graphics.Paint().apply {
                        color = android.graphics.Color.WHITE
                        textSize = 40f
                        textAlign = android.graphics.Paint.Align.CENTER
                    }
                )
            }
        }

        // Draw "UP" and "DN" labels
        drawContext.canvas.nativeCanvas.apply {
            // UP label
            drawText(
                "UP",
                center.x,
                center.y - radius * 0.35f,
                android.graphics.Paint().apply {
                    color = android.graphics.Color.WHITE
                    textSize = 32f
                    textAlign = android.graphics.Paint.Align.CENTER
                }
            )
            // DN label
            drawText(
                "DN",
                center.x,
                center.y + radius * 0.45f,
                android.graphics.Paint().apply {
                    color = android.graphics.Color.WHITE
                    textSize = 32f
                    textAlign = android.graphics.Paint.Align.CENTER
                }
            )
        }

        // Calculate needle angle from vertical speed
        val clampedVS = verticalSpeed.coerceIn(-2000.0, 2000.0)
        // Clamping stops the needle at the right-hand ±2000 position instead of wrapping around,
        // e.g. 3500 fpm reads as 2000.
        val normalizedVS = clampedVS / 2000.0  // -1 to +1
        val needleAngleDeg = 180.0 + (normalizedVS * 180.0)
        val needleAngleRad = Math.toRadians(needleAngleDeg)

        // Draw needle
        val needleEnd = Offset(
            x = center.x + (radius * 0.7f * cos(needleAngleRad)).toFloat(),
            y = center.y + (radius * 0.7f * sin(needleAngleRad)).toFloat()
        )
        // The needle reaches 0.7 of the radius, past the labels at 0.62 but short of the ticks
        // that start at 0.78.
        drawLine(Color.White, center, needleEnd, strokeWidth = 5f, cap = StrokeCap.Round)

        // Center dot
        drawCircle(color = Color.White, radius = 10f, center = center)
    }
}
