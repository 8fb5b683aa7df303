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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

// Turn coordinator instrument: a circular dial with its turn and lateral markings, the source box and
// the slip ball, drawn inside a box whose source box area is clickable to change the source.
@Composable
fun TurnCoordinator(turnRate: Double, lateralG: Float, source: String, instrumentSize: Int, onSourceClick: () -> Unit) {
    Box(modifier = Modifier.size(instrumentSize.dp), contentAlignment = Alignment.TopStart) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val cw = size.width / 2f
            val ch = size.height / 2f
            // The 0.85 factor keeps the outer stroke and the ticks inside the canvas.
            val _r = size.minDimension / 2f * .85f
            val _c = Offset(cw, ch)
            drawCircle(color = Color.Black, radius = _r, center = _c)
            drawCircle(color = Color.White, radius = _r, center = _c, style = Stroke(width = 4f))
            // Screen y grows downward, so 165° and 15° sit 15° below horizontal on each side and
            // match the wing angle at a turnRate of ±3.
            val lt = Math.toRadians(165.0)
            val rt = Math.toRadians(15.0)
            // The 12f added to y lowers the text baseline so the letter sits roughly centred on
            // its point.
            drawContext.canvas.nativeCanvas.drawText("L", cw + (_r * .65f * Math.cos(lt)).toFloat(), ch + (_r * .65f * Math.sin(lt)).toFloat() + 12f, Paint().apply { color = AndroidColor.WHITE; textSize = 36f; textAlign = Paint.Align.CENTER })
            drawContext.canvas.nativeCanvas.drawText("R", cw + (_r * .65f * Math.cos(rt)).toFloat(), ch + (_r * .65f * Math.sin(rt)).toFloat() + 12f, Paint().apply { color = AndroidColor.WHITE; textSize = 36f; textAlign = Paint.Align.CENTER })
            listOf(lt, rt).forEach { a -> drawLine(color = Color.White, start = Offset(cw + (_r * .82f * Math.cos(a)).toFloat(), ch + (_r * .82f * Math.sin(a)).toFloat()), end = Offset(cw + (_r * .98f * Math.cos(a)).toFloat(), ch + (_r * .98f * Math.sin(a)).toFloat()), strokeWidth = 4f) }
            listOf(Math.toRadians(180.0), Math.toRadians(0.0)).forEach { a -> drawLine(color = Color.Yellow, start = Offset(cw + (_r * .74f * Math.cos(a)).toFloat(), ch + (_r * .74f * Math.sin(a)).toFloat()), end = Offset(cw + (_r * .98f * Math.cos(a)).toFloat(), ch + (_r * .98f * Math.sin(a)).toFloat()), strokeWidth = 6f) }
            drawLine(color = Color.White, start = Offset(cw, ch - _r * .88f), end = Offset(cw, ch - _r * .98f), strokeWidth = 4f)
            // Bank scales at 15° per 3 units of turnRate, so 3 puts the wings on the R mark and -3
            // on L. It is clamped to ±30°, so 9 still draws 30°.
            val bank = (turnRate / 3.0 * 15.0).coerceIn(-30.0, 30.0).toFloat()
            withTransform({ rotate(bank, _c) }) {
                drawLine(color = Color.White, start = Offset(cw, ch - 25f), end = Offset(cw, ch + 25f), strokeWidth = 6f, cap = StrokeCap.Round)
                drawLine(color = Color.White, start = Offset(cw - _r * .45f, ch), end = Offset(cw + _r * .45f, ch), strokeWidth = 6f, cap = StrokeCap.Round)
                drawLine(color = Color.White, start = Offset(cw - 20f, ch - 10f), end = Offset(cw + 20f, ch - 10f), strokeWidth = 4f, cap = StrokeCap.Round)
            }
            drawContext.canvas.nativeCanvas.drawText("2 MIN", cw, ch + _r * .55f, Paint().apply { color = AndroidColor.WHITE; textSize = 28f; textAlign = Paint.Align.CENTER })
            // The source box sits centred at 0.35 radius above the dial centre.
            val bx = cw; val by = ch - _r * .35f; val bw = _r * .35f; val bh = _r * .20f
            drawRect(color = Color.Black, topLeft = Offset(bx - bw / 2f, by - bh / 2f), size = androidx.compose.ui.geometry.Size(bw, bh))
            drawRect(color = Color.White, topLeft = Offset(bx - bw / 2f, by - bh / 2f), size = androidx.compose.ui.geometry.Size(bw, bh), style = Stroke(width = 1.5f))
            drawContext.canvas.nativeCanvas.drawText(source, bx, by + 6f, Paint().apply { color = AndroidColor.WHITE; textSize = 20f; textAlign = Paint.Align.CENTER })
            val slipY = ch + _r * .75f; val tW = _r * .60f; val tH = 28f
            drawRect(color = Color(0xFF606060), topLeft = Offset(cw - tW / 2f, slipY - tH / 2f), size = androidx.compose.ui.geometry.Size(tW, tH))
            drawRect(color = Color.White, topLeft = Offset(cw - tW / 2f, slipY - tH / 2f), size = androidx.compose.ui.geometry.Size(tW, tH), style = Stroke(width = 2f))
            // The lines are 28 apart and the ball is 24 wide, so a centred ball fits between them.
            listOf(-28f / 2f, 28f / 2f).forEach { ox -> drawLine(color = Color.White, start = Offset(cw + ox, slipY - tH / 2f), end = Offset(cw + ox, slipY + tH / 2f), strokeWidth = 3f) }
            val bw2 = 24f; val maxOff = tW / 2f - bw2 / 2f - 4f
            // lateralG 0.05 moves the ball 13.75 px. maxOff keeps the whole ball plus 4 px inside
            // the tube: (tW/2) - 12 - 4.
            val ballOff = (lateralG * 275f).coerceIn(-maxOff, maxOff)
            drawCircle(color = Color.Black, radius = bw2 / 2f, center = Offset(cw + ballOff, slipY))
            drawCircle(color = Color.White, radius = bw2 / 2f, center = Offset(cw + ballOff, slipY), style = Stroke(width = 2f))
        }
        // Clickable overlay matching the source box drawn on the canvas
        val sourceBoxWidth = instrumentSize * 0.5f * 0.85f * 0.35f
        val sourceBoxHeight = instrumentSize * 0.5f * 0.85f * 0.20f
        val sourceBoxRise = instrumentSize * 0.5f * 0.85f * 0.35f
        Box(modifier = Modifier.offset(x = (instrumentSize/2f - sourceBoxWidth/2f).dp, y = (instrumentSize/2f - sourceBoxRise - sourceBoxHeight/2f).dp).size(width = sourceBoxWidth.dp, height = sourceBoxHeight.dp).clickable { onSourceClick() })
    }
}
