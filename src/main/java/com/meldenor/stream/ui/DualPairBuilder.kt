package com.meldenor.stream.ui

import com.meldenor.stream.core.common.CameraInfo
import com.meldenor.stream.core.common.ConcurrentCameraCombination
import com.meldenor.stream.core.common.LensFacing

/**
 * Build the list of dual-camera pairings the phone supports.
 *
 * Each combination declares which camera-ids it supports concurrently; every two ids in
 * the same combination form a pair. Only pairs whose ids both appear in [cameras] are kept,
 * each pair is ordered by [orderDualPair], and duplicates are removed. An empty result
 * means no concurrent-capable camera pair is known.
 */
fun buildDualPairs(
    cameras: List<CameraInfo>,
    combos: List<ConcurrentCameraCombination>,
): List<DualPair> {
    // Example: combos [0,1,2] and [1,0], all ids known, give (0,1), (0,2), (1,2) and (1,0);
    // distinct compares by value, so (0,1) and (1,0) both stay unless a front/back swap merges
    // them.
    val simpleRearIds = cameras.map { it.id }.toSet()

    // Step 1 — only combos carrying 2+ cameras can form a dual pair.
    // Step 2 — expand combos into pairs by pairing each camera-id with every later
    //          camera-id in the same combination.
    val rawPairs = combos
        .filter { it.cameraIds.size >= 2 }
        .flatMap { combo ->
            combo.cameraIds.flatMapIndexed { i, first ->
                combo.cameraIds.drop(i + 1).map { second -> first to second }
            }
        }
        // Step 3 — only pairs whose ids are both known cameras survive.
        .filter { (first, second) -> first in simpleRearIds && second in simpleRearIds }
        // Step 4 — put the rear lens first when paired with a front lens.
        .map { (first, second) -> orderDualPair(first, second, cameras) }

    // Step 5 — different combos can reproduce the same pair; keep one.
    return rawPairs.distinct()
}

/**
 * Order a two-camera pairing so the first id is Camera A and the second is Camera B.
 *
 * When one camera is a rear lens and the other a front lens, put the rear lens first —
 * giving a stable A/B label regardless of input order. Otherwise (including missing
 * metadata), keep the input order.
 */
private fun orderDualPair(
    first: String,
    second: String,
    cameras: List<CameraInfo>,
): DualPair {
    // An id missing from cameras gives a null facing, which never triggers a swap.
    val firstFacing = cameras.firstOrNull { it.id == first }?.lensFacing
    val secondFacing = cameras.firstOrNull { it.id == second }?.lensFacing
    // Only FRONT-then-BACK swaps; two rear, two front or other facings keep the input order.
    val swap = firstFacing == LensFacing.FRONT && secondFacing == LensFacing.BACK
    return if (swap) DualPair(cameraIdA = second, cameraIdB = first)
    else DualPair(cameraIdA = first, cameraIdB = second)
}
