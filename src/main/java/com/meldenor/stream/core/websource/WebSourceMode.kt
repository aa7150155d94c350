package com.meldenor.stream.core.websource

/**
 * Where an in-app web source should be rendered.
 *
 *  - [OPERATOR_ONLY] — drawn only into the in-app preview.
 *  - [VIEWERS_ONLY]  — drawn only into the encoder-side pass.
 *  - [BOTH] — drawn into both the preview and the encoder-side pass.
 *  - [AUDIO_ONLY] — drawn nowhere. Also the fallback for unknown
 *    stored values.
 */
enum class WebSourceMode {
    OPERATOR_ONLY,
    VIEWERS_ONLY,
    BOTH,
    AUDIO_ONLY;

    /** True when this mode renders anything visible. */
    val isVisual: Boolean get() = this != AUDIO_ONLY

    /** True when the webpage should be drawn into the encoder-side GLES pass. */
    val drawsOnEncoder: Boolean get() = this == VIEWERS_ONLY || this == BOTH

    /** True when the webpage should be drawn into the in-app preview. */
    val drawsOnPreview: Boolean get() = this == OPERATOR_ONLY || this == BOTH

    companion object {
        /**
         * Matching is exact and case-sensitive on the entry name, so a null, renamed or
         * differently-cased stored value decodes as AUDIO_ONLY.
         */
        fun fromStorage(raw: String?): WebSourceMode =
            entries.firstOrNull { it.name == raw } ?: AUDIO_ONLY
    }
}
