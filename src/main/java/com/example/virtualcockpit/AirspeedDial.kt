/*
 * Draws a round airspeed gauge with Compose canvas calls, converting the incoming speed by a unit
 * code before placing the needle. The ring carries a fixed 0–200 scale in the display unit, laid
 * clockwise over 300 degrees from the lower left. Android text paint writes the numbers and the
 * unit label. Later draws cover earlier ones, so the hub goes on last, over the needle's base.
 */
package com.example.virtualcockpit

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

// Airspeed dial drawn on a canvas in the chosen unit.
@Composable
fun AirspeedDial(speed: Double, speedUnit: Int, instrumentSize: Int) {
    // Codes 1 and 2 scale the input as knots; any other code, including negatives, leaves it
    // unchanged, so 100 knots reads 185.2 under code 2.
    val conversionFactor = when (speedUnit) {
        1 -> 1.15078 // MPH
        2 -> 1.852   // KPH
        else -> 1.0  // Knots
    }
    val displaySpeed = speed * conversionFactor

    // Uses the same codes as the factor above, so the label always matches the scale.
    val unitText = when (speedUnit) {
        1 -> "MPH"
        2 -> "KPH"
        else -> "KTS"
    }

    Canvas(modifier = Modifier.size(instrumentSize.dp)) {
        // Taking 85% of half the shorter side leaves a margin for the 4-pixel border stroke.
        val radius = size.minDimension / 2 * 0.85f
        val center = Offset(size.width / 2, size.height / 2)

        // Background and Border
        drawCircle(color = Color.Black, radius = radius, center = center)
        drawCircle(color = Color.White, radius = radius, center = center, style = Stroke(width = 4f))

        // Arc starting from 120 degrees to 60 degrees
        val startAngle = 120.0
        // Speed step between ticks
        val increment = 5

        // 41 ticks at 5-unit steps cover 0 to 200. Each step adds 7.5 degrees, so 0 sits at 120
        // degrees and 200 at 420, which is 60 degrees, with y pointing down.
        for (i in 0..40) {
            val speedVal = i * increment
            // Spread calculation for a 300-degree arc across 40 increments
            val angle = startAngle + (i * (300.0 / 40.0))
            val radians = Math.toRadians(angle)

            // Every fifth tick is major, giving nine labelled marks from 0 to 200.
            val isMajorTick = speedVal % 25 == 0
            // Major ticks reach further inward, starting at 80% of the radius instead of 90%.
            val tickStart = if (isMajorTick) 0.8f else 0.9f
            val strokeWidth = if (isMajorTick) 3f else 2f

            val start = Offset(
                center.x + (radius * tickStart * cos(radians)).toFloat(),
                center.y + (radius * tickStart * sin(radians)).toFloat()
            )
            val end = Offset(
                center.x + (radius * cos(radians)).toFloat(),
                center.y + (radius * sin(radians)).toFloat()
            )

            drawLine(Color.White, start, end, strokeWidth = strokeWidth)

            if (isMajorTick) {
                // Per-label radius fractions for the numbers
                val textOffset = when (speedVal) {
                    100 -> 0.68f
                    150, 175 -> 0.64f
                    else -> 0.62f
                }

                val textDistance = radius * textOffset

                val tx = center.x + (textDistance * cos(radians)).toFloat()
                val ty = center.y + (textDistance * sin(radians)).toFloat()

                drawIntoCanvas { canvas ->
                    val paint = Paint().apply {
                        color = Color.White.toArgb()
                        textSize = 50f
                        textAlign = Paint.Align.CENTER
                    }
                    // The 18-pixel drop moves the baseline below the label point, so the 50-pixel
                    // digits sit around it rather than above it.
                    canvas.nativeCanvas.drawText(speedVal.toString(), tx, ty + 18f, paint)
                }
            }
        }

        // Digital Readout (Units)
        drawIntoCanvas { canvas ->
            val paint = Paint().apply {
                color = Color.White.toArgb()
                textSize = 28f
                textAlign = Paint.Align.CENTER
            }
            canvas.nativeCanvas.drawText(
                unitText,
                center.x,
                center.y + radius * 0.35f,
                paint
            )
        }

        // Needle mapping: 0 to 200 in the display unit maps to 300 degrees of travel;
        // the needle is drawn pointing up, so -150.5 turns it to the zero mark
        val clampedSpeed = displaySpeed.coerceIn(0.0, 200.0)
        // For example, 100 gives 150 - 150.5 = -0.5 degrees, nearly straight up, which is where
        // the 100 tick lies at 270 degrees.
        val needleAngle = clampedSpeed / 200.0 * 300.0 - 150.5

        withTransform({
            rotate(needleAngle.toFloat(), center)
        }) {
            // The needle reaches 70% of the radius, stopping short of where the major ticks begin.
            drawLine(
                color = Color.White,
                start = center,
                end = Offset(center.x, center.y - radius * 0.7f),
                strokeWidth = 5f,
                cap = StrokeCap.Round
            )
        }

        // Hub
        drawCircle(color = Color.White, radius = 10f, center = center)
    }
}
