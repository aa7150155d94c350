package com.meldenor.stream.core.streaming

/** Wraps a block so it can be posted to the main thread. */
internal class RunOnMainTask(private val block: () -> Unit) : () -> Unit {
    /**
     * Runs the block on whichever thread invokes this; whoever posts the task decides that thread.
     */
    override fun invoke() = block()
}
