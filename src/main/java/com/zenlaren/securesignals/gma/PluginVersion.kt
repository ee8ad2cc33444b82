package com.zenlaren.securesignals.gma

import H5.n_2
import H5.o_2

/**
 * Provides version information about the Google Mobile Ads plugin.
 */
object PluginVersion {
  /**
   * The version of the Google Mobile Ads plugin.
   */
  val versionInfo: n_2
    get() = o_2.a.parseVersion("0.5.0")
}
