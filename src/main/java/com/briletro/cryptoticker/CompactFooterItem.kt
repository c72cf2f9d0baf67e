/*
 * Renders the compact footer as a lazy-list item; both delegates are read inside invoke, so the
 * footer recomposes when app state or settings change.
 */
package com.briletro.cryptoticker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue

class CompactFooterItem(
    private val stateDelegate: State<AppState>, private val settingsDelegate: State<Settings>
) {
    @Composable operator fun invoke(itemScope: LazyItemScope) {
        val state by stateDelegate; val settings by settingsDelegate
        CompactFooter(state, settings)
    }
}
