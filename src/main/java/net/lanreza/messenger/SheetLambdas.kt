/*
 * Holds six internal composable lambdas with empty bodies, each created once with the object, so
 * every read of a given field returns the same instance.
 */
package net.lanreza.messenger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Cached composable lambdas for the sheets in Sheets.kt.
object SheetLambdas {
    /**
     * The RowScope receiver fits row-scoped content slots; calling it emits nothing.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = { }
    internal val lambda_2: @Composable RowScope.() -> Unit = { }
    /**
     * No receiver, so it fits plain composable slots; calling it draws nothing.
     */
    internal val lambda_3: @Composable () -> Unit = { }
    internal val lambda_4: @Composable () -> Unit = { }
    internal val lambda_5: @Composable () -> Unit = { }
    internal val lambda_6: @Composable RowScope.() -> Unit = { }
}
