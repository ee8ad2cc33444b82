/* Stand-in for the AudioMob SDK's enums. */
package com.audiomob.sdk.data.enums

enum class AdStatus { IDLE, PLAYING, PAUSED }

enum class BannerSize { MOBILE_LEADERBOARD, MEDIUM_RECTANGLE }

enum class FailureReason { NO_AD_AVAILABLE, PLAYBACK_FAILED, NETWORK_ERROR, UNKNOWN }

enum class InitializationStatus { SUCCESS, FAILED }

enum class PauseAdEnum { PAUSED_BY_USER, PAUSED_BY_APP }
