/*
 * Initialization progress that getInitializationState reports: not started, under way, or
 * complete.
 */
package com.draratix.android.sdk.core

enum class DraraTixState {
    NOT_INITIALIZED,
    INITIALIZING,
    INITIALIZATION_COMPLETE,
}
