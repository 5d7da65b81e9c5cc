package net.lanreza.messenger

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The type scale; colours are left to each caller. */
internal object Ty {
    val Title = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.3).sp)
    val Body = TextStyle(fontSize = 16.sp, lineHeight = 22.sp)
    val BodyS = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
    val Small = TextStyle(fontSize = 12.5.sp, lineHeight = 17.sp)
}

/** This style at [size] sp and [weight]. */
internal fun TextStyle.sized(size: Int, weight: FontWeight): TextStyle = copy(fontSize = size.sp, fontWeight = weight)

/** This style in the monospace family. */
internal fun TextStyle.mono(): TextStyle = copy(fontFamily = FontFamily.Monospace)
