package com.meldenor.stream.core.streaming

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** Real Android-backed factory: vends a [NetworkBinder] for the requested transport. */
class AndroidNetworkBinderFactory @Inject constructor(
    @ApplicationContext private val context: Context,
) : NetworkBinderFactory {
    /**
     * A new NetworkBinder is built on every call. Instances are never cached or shared between
     * callers.
     */
    override fun create(transportType: Int, label: String): NetworkBinderHandle =
        NetworkBinder(context, transportType, label)
}
