package com.meldenor.stream.core.streaming

import com.pedro.library.util.BitrateAdapter

/** Forwards RootEncoder's adapted bitrate to the controller. */
internal class AdaptedBitrateListener(
    private val controller: RootEncoderStreamController,
) : BitrateAdapter.Listener {
    /**
     * BitrateAdapter calls this from adaptBitrate, which the controller invokes on the main
     * thread.
     */
    override fun onBitrateAdapted(bitrate: Int) = controller.applyAdaptedBitrate(bitrate)
}
