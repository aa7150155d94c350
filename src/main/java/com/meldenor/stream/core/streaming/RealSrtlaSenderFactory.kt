/*
 * Injectable factory that creates a new SrtlaSender per call, passing the link binders and both
 * callbacks straight through.
 */
package com.meldenor.stream.core.streaming

import javax.inject.Inject

class RealSrtlaSenderFactory @Inject constructor() : SrtlaSenderFactory {
  override fun create(
      linkBinders: List<SrtlaSender.LinkBinder>,
      onFatal: (String) -> Unit,
      onStats: (List<SrtlaLinkStat>) -> Unit,
  ): BondedSender = SrtlaSender(linkBinders, onFatal, onStats)
}
