/*
 * Draws an analog clock face on a Compose Canvas from a millisecond timestamp. A Calendar splits
 * the timestamp into 12-hour hour, minute, second and AM/PM fields, and a SimpleDateFormat turns
 * it into a time-zone abbreviation for the device's default zone. The canvas lambda then paints
 * the face, ticks, numerals, boxes and hands in order, so later shapes cover earlier ones. Native
 * Paint objects are remembered across recompositions, and the draw pass sets their colour and size
 * before each text draw. Every angle subtracts 90 degrees from a clockwise angle, so 0 lands at 12
 * o'clock because screen y grows downward.
 */
package com.example.virtualcockpit

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.sin

// Analog clock dial: face, tick marks, the AM/PM and time-zone boxes,
// and the hour, minute and second hands.
@Composable
fun ClockDial(timeMillis: Long, isNetworkSynced: Boolean, instrumentSize: Int) {
    // A new Calendar is built on each recomposition in the default zone, so every field below
    // follows the device's zone.
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = timeMillis
    
    // Cache expensive objects
    val tz = remember { TimeZone.getDefault() }
    // Keyed on timeMillis so the label is recomputed for each new time, which lets the
    // abbreviation follow daylight-saving changes within the same zone.
    val tzLabel = remember(timeMillis) {
        val formatter = SimpleDateFormat("zzz", Locale.US)
        formatter.timeZone = tz
        formatter.format(Date(timeMillis))
    }

    // HOUR runs 0 to 11, so noon and midnight both give 0 and point the hour hand at 12; only isAM
    // tells them apart.
    val hour = calendar.get(Calendar.HOUR)
    val minute = calendar.get(Calendar.MINUTE)
    val second = calendar.get(Calendar.SECOND)
    val isAM = calendar.get(Calendar.AM_PM) == Calendar.AM

    // Reuse text paints
    val hourPaint = remember {
        Paint().apply {
            color = android.graphics.Color.WHITE
            textSize = 44f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }
    }

    // No colour is set here because the draw pass assigns one from the sync flag on every frame.
    val ampmPaint = remember {
        Paint().apply {
            textSize = 24f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }
    }

    // The draw pass sets size and colour on every frame before this paint is used.
    val tzPaint = remember {
        Paint().apply {
            color = android.graphics.Color.GRAY
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }
    }

    Canvas(modifier = Modifier.size(instrumentSize.dp)) {
        val center = Offset(size.width / 2f, size.height / 2f)
        // 85% of half the shorter side leaves a margin for the border stroke and outer ticks; a
        // 400 px square gives radius 170.
        val radius = (size.minDimension / 2f) * 0.85f

        // Dial face and outer border
        drawCircle(color = Color.Black, radius = radius, center = center)
        drawCircle(color = Color.White, radius = radius, center = center, style = Stroke(width = 4f))

        // Clock Ticks
        for (i in 1..12) {
            // Each hour steps 30 degrees: i = 3 gives 0 degrees (pointing right) and i = 12 gives
            // 270 degrees (straight up).
            val angle = Math.toRadians((i * 30).toDouble() - 90.0)
            val start = 0.85f
            val end = 0.98f
            val x1 = center.x + (radius * start * cos(angle)).toFloat()
            val y1 = center.y + (radius * start * sin(angle)).toFloat()
            val x2 = center.x + (radius * end * cos(angle)).toFloat()
            val y2 = center.y + (radius * end * sin(angle)).toFloat()
            drawLine(Color.White, Offset(x1, y1), Offset(x2, y2), strokeWidth = 3f)
            
            // Numbers
            val textRadius = radius * 0.68f
            val tx = center.x + (textRadius * cos(angle)).toFloat()
            val ty = center.y + (textRadius * sin(angle)).toFloat()
            // drawText treats y as the baseline, so the 16 px shift moves the 44 px numerals down
            // to sit roughly centred on their point.
            drawContext.canvas.nativeCanvas.drawText(i.toString(), tx, ty + 16f, hourPaint)
        }

        // Minute ticks
        for (i in 0..59) {
            // Every fifth minute already has an hour tick, so this draws only the other 48 short
            // ticks.
            if (i % 5 != 0) {
                val angle = Math.toRadians((i * 6).toDouble() - 90.0)
                val x1 = center.x + (radius * 0.92f * cos(angle)).toFloat()
                val y1 = center.y + (radius * 0.92f * sin(angle)).toFloat()
                val x2 = center.x + (radius * 0.98f * cos(angle)).toFloat()
                val y2 = center.y + (radius * 0.98f * sin(angle)).toFloat()
                drawLine(Color.White, Offset(x1, y1), Offset(x2, y2), strokeWidth = 1.5f)
            }
        }

        // AM/PM Indicator
        val ampmBoxCenterY = center.y + radius * 0.3f
        // The box sits 0.3 radius below centre and scales with radius; radius 170 gives a 63.75 by
        // 38.25 px box.
        val ampmBoxCenterX = center.x
        val ampmBoxWidth = radius * 0.375f
        val ampmBoxHeight = radius * 0.225f
        // The black fill is drawn first so the white outline that follows stays visible on top.
        drawRect(
            color = Color.Black,
            topLeft = Offset(ampmBoxCenterX - ampmBoxWidth / 2, ampmBoxCenterY - ampmBoxHeight / 2),
            size = Size(ampmBoxWidth, ampmBoxHeight)
        )
        drawRect(
            color = Color.White,
            topLeft = Offset(ampmBoxCenterX - ampmBoxWidth / 2, ampmBoxCenterY - ampmBoxHeight / 2),
            size = Size(ampmBoxWidth, ampmBoxHeight),
            style = Stroke(width = 1.5f)
        )
        val ampmText = if (isAM) "AM" else "PM"
        // Green when the time is network-synced and red otherwise, so the AM/PM text doubles as a
        // sync indicator.
        val ampmColor = if (isNetworkSynced) android.graphics.Color.GREEN else android.graphics.Color.RED
        ampmPaint.color = ampmColor
        ampmPaint.textSize = 30f
        drawContext.canvas.nativeCanvas.drawText(ampmText, ampmBoxCenterX, ampmBoxCenterY + 10f, ampmPaint)

        // Time-zone box
        val tzBoxCenterY = center.y - radius * 0.34f
        // Mirrors the AM/PM box, placed 0.34 radius above centre.
        val tzBoxCenterX = center.x
        val tzBoxWidth = radius * 0.375f
        val tzBoxHeight = radius * 0.225f
        drawRect(
            color = Color.Black,
            topLeft = Offset(tzBoxCenterX - tzBoxWidth / 2, tzBoxCenterY - tzBoxHeight / 2),
            size = Size(tzBoxWidth, tzBoxHeight)
        )
        drawRect(
            color = Color.White,
            topLeft = Offset(tzBoxCenterX - tzBoxWidth / 2, tzBoxCenterY - tzBoxHeight / 2),
            size = Size(tzBoxWidth, tzBoxHeight),
            style = Stroke(width = 1.5f)
        )
        tzPaint.textSize = 25f
        tzPaint.color = android.graphics.Color.WHITE
        drawContext.canvas.nativeCanvas.drawText(tzLabel, tzBoxCenterX, tzBoxCenterY + 8f, tzPaint)

        // Hands
        fun drawHand(angleDeg: Double, length: Float, width: Float, color: Color) {
            // Captures center from the canvas scope, so every hand starts at the pivot and runs
            // outward by length along the angle.
            val rad = Math.toRadians(angleDeg)
            val end = Offset(
                center.x + (length * cos(rad)).toFloat(),
                center.y + (length * sin(rad)).toFloat()
            )
            drawLine(color, center, end, strokeWidth = width, cap = StrokeCap.Round)
        }

        // Adding 0.5 degrees per minute lets the hour hand creep between numerals; 3:30 gives 90 -
        // 90 + 15 = 15 degrees.
        val hourAngle = (hour * 30.0) - 90.0 + (minute * 0.5)
        drawHand(hourAngle, radius * 0.45f, 6f, Color.White)
        // Adding 0.1 degrees per second smooths the minute hand; 20 min 30 s gives 120 - 90 + 3 =
        // 33 degrees.
        val minuteAngle = (minute * 6.0) - 90.0 + (second * 0.1)
        drawHand(minuteAngle, radius * 0.65f, 4f, Color.White)
        // Only whole seconds are used, so the second hand jumps once per second.
        val secondAngle = (second * 6.0) - 90.0
        val rad = Math.toRadians(secondAngle)
        val midEnd = Offset(
            center.x + (radius * 0.55f * cos(rad)).toFloat(),
            center.y + (radius * 0.55f * sin(rad)).toFloat()
        )
        val tipEnd = Offset(
            center.x + (radius * 0.7f * cos(rad)).toFloat(),
            center.y + (radius * 0.7f * sin(rad)).toFloat()
        )
        // The second hand has two segments: white from centre to 55% of radius, then a red tip out
        // to 70%.
        drawLine(Color.White, center, midEnd, strokeWidth = 2f, cap = StrokeCap.Butt)
        drawLine(Color.Red, midEnd, tipEnd, strokeWidth = 2f, cap = StrokeCap.Round)

        // Center pivot
        drawCircle(Color.White, radius = 8f, center = center)
    }
}
