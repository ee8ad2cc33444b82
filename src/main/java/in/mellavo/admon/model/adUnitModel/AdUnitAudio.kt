/*
 * An ad unit subtype with no state or behaviour of its own that only passes its six constructor
 * values to AdUnit.
 */
package `in`.mellavo.admon.model.adUnitModel

class AdUnitAudio : AdUnit {
    private constructor() : super()
    constructor(
        name: String,
        mediationAdType: Int,
        gamePlacement: Int,
        adUnitId: String,
        trackAdType: String,
        retryCount: Int
    ) : super(name, mediationAdType, gamePlacement, adUnitId, trackAdType, retryCount)
}
