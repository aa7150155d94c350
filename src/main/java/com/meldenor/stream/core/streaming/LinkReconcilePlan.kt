package com.meldenor.stream.core.streaming

/** Indices (current-slot-based) to remove and child slots to build in a reconcile.
  */
data class LinkReconcilePlan(val removeIndices: Set<Int>, val buildIndices: List<Int>)
