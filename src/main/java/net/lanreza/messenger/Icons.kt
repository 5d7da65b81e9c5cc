package net.lanreza.messenger

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The app's own icon set. */
internal object AppIcons {
    val Settings: ImageVector = Icons.Outlined.Settings
    /** The pencil that starts a conversation. */
    val NewChat: ImageVector = Icons.Outlined.Edit
}

/** An icon at [size], drawn in [tint]. */
@Composable
internal fun Ic(vector: ImageVector, description: String?, size: Dp = 24.dp, tint: Color) {
    Icon(vector, description, Modifier.size(size), tint = tint)
}

/**
 * A square vector glyph on a [viewportWidth] grid, built from the `path(...)` calls in [paths];
 * paths that name no fill are filled with [fill].
 */
@Composable
internal fun icon(viewportWidth: Float, fill: Color, paths: ImageVector.Builder.() -> Unit): Painter {
    fun builder() = ImageVector.Builder(
        defaultWidth = 24.dp, defaultHeight = 24.dp,
        viewportWidth = viewportWidth, viewportHeight = viewportWidth,
    )
    val drawn = builder().apply(paths).build()
    val filled = builder().apply {
        for (node in drawn.root) {
            if (node is VectorPath) addPath(node.pathData, node.pathFillType, node.name, node.fill ?: SolidColor(fill))
        }
    }.build()
    return rememberVectorPainter(filled)
}
