package `in`.mellavo.admon.audio.audioMobAds

/**
 * The AudioMob banner UI the game chose last (AdmonConfig.setAudioMobUiConfig): layout and view ids.
 */
object AudioMobGamePosition {
    var audioMobBannerUi = 0
    var adSkip = 0
    var adTimerRectangle = 0
    var adRectangle = 0
}
