package com.prinolix.tv.ui.screens.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Holds the non-capturing composable lambdas of the watch list screen as shared singletons.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$WatchListScreenKt` {
    /**
     * Each lambda is built once with its own fixed key and tracking off, so every composition
     * reuses this instance instead of allocating a new one.
     */
    val `lambda-1`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(2089903818, false, WatchListScreenLambda1) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * The cast is unchecked, which the object-level suppression covers.
     */
    val `lambda-2`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-1094622844, false, WatchListScreenLambda2) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * Keys must stay distinct across these singletons.
     */
    val `lambda-3`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(2139001345, false, WatchListScreenLambda3) as Function3<LazyItemScope, Composer, Int, Unit>
}
