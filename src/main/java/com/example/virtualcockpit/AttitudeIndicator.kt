/*
 * Draws an aircraft attitude indicator on a Compose Canvas. The sky and ground layer is shifted by
 * pitch, rotated by the negated bank angle and clipped to a circle. The clip sits between save and
 * restore, so only that layer is clipped. The aircraft symbol, bank scale and outline are drawn
 * afterward and stay fixed. The bank pointer rotates with the same transform as the horizon.
 */
package com.example.virtualcockpit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun AttitudeIndicator(bankAngle: Double, pitchAngle: Double, instrumentSize: Int) {
    Canvas(modifier = Modifier.size(instrumentSize.dp)) {
        val centerX = size.width / 2f
        val centerY = size.height / 2f
        // Radius is 85% of half the smaller side; for a 200 px square this gives 85 px.
        val radius = size.minDimension / 2f * 0.85f

        drawContext.canvas.save()
        val circlePath = Path().apply {
            addOval(
                Rect(
                    left = centerX - radius, top = centerY - radius,
                    right = centerX + radius, bottom = centerY + radius
                )
            )
        }
        drawContext.canvas.clipPath(circlePath)

        // Sky and ground, shifted by pitch and rotated by bank
        withTransform({
            rotate(-bankAngle.toFloat(), pivot = Offset(centerX, centerY))
        }) {
            // Works out to 0.03 × pitch × radius pixels: at radius 85 and pitch 10 that is 25.5
            // px. Canvas y grows downward, so positive pitch pushes the horizon down and shows
            // more sky.
            val pitchOffset = (0.15 * (pitchAngle / 5.0 * radius)).toFloat()

            drawRect(
                color = Color(0xFF4A90D9),
                topLeft = Offset(0f, 0f),
                size = Size(size.width, centerY + pitchOffset)
            )
            drawRect(
                color = Color(0xFF8B4513),
                topLeft = Offset(0f, centerY + pitchOffset),
                size = Size(size.width, size.height - centerY - pitchOffset)
            )
            drawLine(
                color = Color.White,
                start = Offset(0f, centerY + pitchOffset),
                end = Offset(size.width, centerY + pitchOffset),
                strokeWidth = 3f
            )

            // Because pitchStep equals the offset for 5 degrees of pitch, ladder lines mark ±5 and
            // ±10 degrees relative to the horizon.
            val pitchLineLength = radius * 0.3f
            val pitchStep = radius * 0.15f
            listOf(-2, -1, 1, 2).forEach { step ->
                val y = centerY + pitchOffset - step * pitchStep
                // Lines at ±2 (10 degrees) are full length; lines at ±1 (5 degrees) are 60% of it.
                val lineLength = if (step % 2 == 0) pitchLineLength else 0.6f * pitchLineLength
                drawLine(
                    color = Color.White,
                    start = Offset(centerX - lineLength, y),
                    end = Offset(centerX + lineLength, y),
                    strokeWidth = 2f
                )
            }
        }

        drawContext.canvas.restore()

        // These aircraft symbol parts use no transform, so they stay fixed while the horizon moves
        // behind them.
        drawCircle(color = Color.Yellow, radius = 8f, center = Offset(centerX, centerY))
        drawLine(
            color = Color.Yellow,
            start = Offset(centerX - radius * 0.5f, centerY),
            end = Offset(centerX - radius * 0.15f, centerY),
            strokeWidth = 6f,
            cap = StrokeCap.Round
        )
        drawLine(
            color = Color.Yellow,
            start = Offset(centerX + radius * 0.15f, centerY),
            end = Offset(centerX + radius * 0.5f, centerY),
            strokeWidth = 6f,
            cap = StrokeCap.Round
        )

        // Angles are measured clockwise from the top: x uses sin and y uses minus cos. For
        // example, 30 gives sin 0.5 and cos 0.866, a tick up and to the right. Multiples of 30
        // reach in to 0.85 radius, the rest to 0.9, and the zero tick is thicker.
        listOf(0, 10, -10, 20, -20, 30, -30, 60, -60).forEach { angle ->
            val rad = Math.toRadians(angle.toDouble())
            val cosAngle = cos(rad)
            val sinAngle = sin(rad)
            val outerRadius = radius * 0.98f
            val innerRadius = if (angle % 30 == 0) radius * 0.85f else radius * 0.9f

            drawLine(
                color = Color.White,
                start = Offset(
                    x = centerX + sinAngle.toFloat() * outerRadius,
                    y = centerY - cosAngle.toFloat() * outerRadius
                ),
                end = Offset(
                    x = centerX + sinAngle.toFloat() * innerRadius,
                    y = centerY - cosAngle.toFloat() * innerRadius
                ),
                strokeWidth = if (angle == 0) 4f else 2f
            )
        }

        val triangleSize = radius * 0.08f
        // This uses the same negated-bank rotation as the horizon. A bank of 30 turns the pointer
        // counterclockwise onto the tick drawn for −30.
        withTransform({
            rotate(-bankAngle.toFloat(), pivot = Offset(centerX, centerY))
        }) {
            val trianglePath = Path().apply {
                // The apex at 0.82 radius points outward toward the scale, and the base sits at
                // 0.72.
                moveTo(centerX, centerY - 0.82f * radius)
                lineTo(centerX - triangleSize, centerY - radius * 0.72f)
                lineTo(centerX + triangleSize, centerY - radius * 0.72f)
                close()
            }
            drawPath(trianglePath, color = Color.White)
        }

        // The outline is drawn last so it covers the clipped edge of the horizon.
        drawCircle(color = Color.White, radius = radius, center = Offset(centerX, centerY), style = Stroke(width = 4f))
    }
}
