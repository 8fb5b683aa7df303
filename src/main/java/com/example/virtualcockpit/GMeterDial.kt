/*
 * Draws a round g-meter on a Compose Canvas sized instrumentSize dp: a black face with a white
 * rim, ticks and labels every half g from -1 to 3, a fixed G caption, and a needle. Ticks, labels
 * and needle all take their angle from gToAngle, so changing that mapping moves them together.
 * Layers are painted in source order, and the hub circle drawn last covers the needle's base.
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
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

// Draws the dial circles, tick marks, labels and the rotating needle for a given g value.
@Composable
fun GMeterDial(currentG: Float, instrumentSize: Int) {
    val dialBg = Color.Black

    Canvas(modifier = Modifier.size(instrumentSize.dp)) {
        val center = Offset(size.width / 2f, size.height / 2f)
        // The 0.85 factor leaves a margin between the rim stroke and the canvas edge.
        val radius = min(size.width, size.height) / 2f * 0.85f

        drawCircle(dialBg, radius = radius, center = center)
        drawCircle(Color.White, radius = radius, center = center, style = Stroke(width = 4f))

        val ticks = listOf(-1f, -0.5f, 0f, 0.5f, 1f, 1.5f, 2f, 2.5f, 3f)
        for (g in ticks) {
            val angle = gToAngle(g)
            val isMajor = g == g.toInt().toFloat()
            // Whole-g ticks start further in (0.82 vs 0.88 of radius), so they are longer; both
            // kinds end at 0.98.
            val len = if (isMajor) radius * 0.82f else radius * 0.88f
            drawLine(
                Color.White,
                Offset(center.x + len * cos(Math.toRadians(angle)).toFloat(), center.y + len * sin(Math.toRadians(angle)).toFloat()),
                Offset(center.x + radius * 0.98f * cos(Math.toRadians(angle)).toFloat(), center.y + radius * 0.98f * sin(Math.toRadians(angle)).toFloat()),
                if (isMajor) 3f else 2f
            )
        }

        val numbers = listOf(-1f to "-1", -0.5f to "-.5", 0f to "0", 0.5f to ".5", 1f to "1",
            1.5f to "1.5", 2f to "2", 2.5f to "2.5", 3f to "3")
        for ((g, label) in numbers) {
            val angle = gToAngle(g)
            // Labels longer than two characters, such as "1.5", sit further inward so they don't
            // crowd the ticks.
            val r = if (label.length > 2) radius * 0.62f else radius * 0.68f
            // drawText places text by its baseline, so the added 16 px lowers it to sit roughly
            // centred on its point.
            drawContext.canvas.nativeCanvas.drawText(
                label,
                center.x + r * cos(Math.toRadians(angle)).toFloat(),
                center.y + r * sin(Math.toRadians(angle)).toFloat() + 16f,
                android.graphics.Paint().apply {
                    color = android.graphics.Color.WHITE
                    textSize = 46f
                    textAlign = android.graphics.Paint.Align.CENTER
                }
            )
        }

        drawContext.canvas.nativeCanvas.drawText(
            "G",
            center.x + radius * 0.25f,
            center.y + 18f,
            android.graphics.Paint().apply {
                color = android.graphics.Color.WHITE
                textSize = 52f
                textAlign = android.graphics.Paint.Align.CENTER
                isFakeBoldText = true
            }
        )

        // Clamping keeps the needle on the printed scale: 4.2 g is drawn at 3 g, or 352°.
        val clampedG = currentG.coerceIn(-1f, 3f)
        val needleAngle = gToAngle(clampedG)

        // The needle is drawn pointing right, at 0°, then rotated about the center by the scale
        // angle.
        rotate(degrees = needleAngle.toFloat(), pivot = center) {
            drawLine(
                Color.White,
                center,
                Offset(center.x + radius * 0.70f, center.y),
                strokeWidth = 4f,
                cap = StrokeCap.Round
            )
        }

        drawCircle(Color.White, radius = 10f, center = center)
    }
}

// 1 g points left (180°); each g turns the needle by 86°.
private fun gToAngle(g: Float): Double {
    // Angles run clockwise from the positive x axis: -1 g gives 8°, 0 g gives 94°, 2 g gives 266°
    // (straight up) and 3 g gives 352°.
    return (g - 1.0) * 86.0 + 180.0
}
