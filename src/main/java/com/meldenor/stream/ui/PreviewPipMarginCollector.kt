/*
 * Copies each horizontal and vertical margin pair into the view model's UI state.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Pushes pip margin updates into preview UI state. */
class PreviewPipMarginCollector(private val model: PreviewViewModel) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(pair: Pair<Int, Int>) {
        val (hPx, vPx) = pair
        // The compare-and-set loop in update keeps concurrent changes to other fields.
        model._uiState.update {
            it.copy(
                insetMarginHpx = hPx,
                insetMarginVpx = vPx
            )
        }
    }
}
