/*
 * Applies governor decisions to the stream controller's bitrate ceiling and to the preview model's
 * thermal-protection state.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class PreviewGovernorDecisionCollector(private val model: PreviewViewModel) : FlowCollector<GovernorDecision> {
    override suspend fun emit(decision: GovernorDecision) {
        // A null setBitrateBps leaves the current ceiling unchanged, while protectionActive is
        // published on every decision.
        decision.setBitrateBps?.let { model.streamController.setBitrateCeiling(it) }
        model._thermalProtectionActive.value = decision.protectionActive
    }
}
