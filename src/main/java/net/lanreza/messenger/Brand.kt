/*
 * Defines the app's color palette and the composables that draw its brand: the arc logo, the logo
 * beside a two-line wordmark, and small uppercase section labels. BrandMark draws everything on a
 * Canvas and measures it in units of one thirty-second of the canvas width, so the whole mark
 * scales with the requested size. Brand places that mark to the left of the wordmark text.
 */
package net.lanreza.messenger

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Brand palette: dark surfaces, ink tones for text, and a single signal accent.
internal val deep = Color(0xFF050B0E)
internal val ground = Color(0xFF070D10)
internal val ground2 = Color(0xFF0B1418)
internal val elevated = Color(0xFF0E181D)
internal val inset = Color(0xFF152128)
internal val panel = Color(0xFF1A2932)
internal val ink = Color(0xFFE6EEF1)
internal val ink2 = Color(0xFFADC0C8)
internal val ink3 = Color(0xFF96AEB8)
internal val muted = Color(0xFF8BA2AB)
internal val rule = Color(0xFF1C2B33)
internal val rule2 = Color(0xFF2A3D47)
/**
 * This is the only color BrandMark uses; the outer arcs fade it through alpha instead of using a
 * separate tone.
 */
internal val signal = Color(0xFF5CC6D8)
internal val signalBg = Color(0xFF0A2A32)
internal val amber = Color(0xFFE29A52)
internal val live = Color(0xFF4CC088)

/** The LanreZa "signal arc" mark — two concentric arc brackets around a core node. */
@Composable
fun BrandMark(size: Dp = 30.dp) {
    Canvas(Modifier.size(size)) {
        // Inside the Canvas, this.size is the DrawScope's pixel size, not the Dp parameter, which
        // it shadows.
        val c = Offset(this.size.width / 2f, this.size.height / 2f)
        // Modifier.size keeps the canvas square, so width alone sets the unit. For example, a 64
        // px canvas gives u = 2 and an inner radius of 16.4 px.
        val u = this.size.width / 32f
        fun arcs(radius: Float, stroke: Float, alpha: Float) {
            // The two 102° sweeps start 180° apart, so they are centered on the right and left
            // sides. This leaves 78° gaps at the top and bottom.
            for (start in listOf(-51f, 129f)) {
                drawArc(
                    color = signal.copy(alpha = alpha),
                    startAngle = start, sweepAngle = 102f, useCenter = false,
                    topLeft = Offset(c.x - radius, c.y - radius),
                    size = Size(radius * 2, radius * 2),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
        arcs(8.2f * u, 2.1f * u, 1.0f)   // inner bracket
        // The outer edge reaches 13.2u plus half of the 1.7u stroke, which is 14.05u, so it stays
        // inside the 16u half-width.
        arcs(13.2f * u, 1.7f * u, 0.42f) // outer bracket
        drawCircle(color = signal, radius = 3.2f * u, center = c) // core node
    }
}

@Composable
fun Brand(markSize: Int = 30) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BrandMark(markSize.dp)
        Column(Modifier.padding(start = 12.dp)) {
            Text("LanreZa", color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.4).sp)
            Text("MESSAGING", color = muted, fontSize = 9.5.sp, fontFamily = FontFamily.Monospace, letterSpacing = 1.8.sp)
        }
    }
}

/** Tiny monospace section label. */
@Composable
internal fun Eyebrow(text: String, color: Color = muted) {
    // The text is uppercased before display, so callers can pass it in any case.
    Text(text.uppercase(), color = color, fontSize = 11.sp, fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
}
