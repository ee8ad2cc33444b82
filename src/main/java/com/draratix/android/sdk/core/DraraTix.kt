package com.draratix.android.sdk.core

import app.scripts.DraraTixDelegate

/** The one delegate behind [DraraTix]. */
internal val draraTixDelegate = DraraTixDelegate()

/** The SDK's entry point: `DraraTix.initialize(context, distributorId, listener)`. */
object DraraTix : DraraTixIf by draraTixDelegate
