/* Stand-in for the AudioMob SDK's callback data: playback status, ad data, ad sequence and eCPM. */
package com.audiomob.sdk.data.callbacks

import com.audiomob.sdk.data.models.Moment

enum class AdPlaybackStatus { STARTED, PAUSED, RESUMED, SKIPPED, FINISHED, STOPPED, CANCELED, FAILED }

class AudiomobAdData(val adUnitId: String)

class AudiomobAdSequence(val adUnitId: String, val moment: Moment)

class AudiomobAdEcpm(val ecpm: Float) {
    val value: Float get() = ecpm
}
