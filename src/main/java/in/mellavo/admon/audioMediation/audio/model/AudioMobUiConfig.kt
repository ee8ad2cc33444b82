package `in`.mellavo.admon.audioMediation.audio.model

/**
 * The game's layout and view ids for the AudioMob banner UI at one screen position.
 */
class AudioMobUiConfig {
    var audioMobBannerUi = 0
    var adSkip = 0
    var adTimerRectangle = 0
    var adRectangle = 0
}
