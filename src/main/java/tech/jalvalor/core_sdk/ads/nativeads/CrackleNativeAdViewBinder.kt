/*
 * Collects the layout id and asset view ids for drawing a native ad. Builder starts from the
 * layout id, and each setter records one view id and returns the same Builder, so calls chain.
 * build() copies the current values into a binder whose properties are read-only. Ids never set
 * stay -1, and later setter calls do not reach a binder already built.
 */
package tech.jalvalor.core_sdk.ads.nativeads

import androidx.annotation.Keep

/** The layout a native ad is drawn into and the ids of its asset views (-1 for an absent view). */
@Keep
class CrackleNativeAdViewBinder private constructor(builder: Builder) {
    /**
     * Every id is copied from the builder once, at construction, so this binder never changes
     * after build().
     */
    val layoutResourceId = builder.layoutResourceId
    val headlineTextViewId = builder.headlineTextViewId
    val bodyTextViewId = builder.bodyTextViewId
    val advertiserTextViewId = builder.advertiserTextViewId
    val iconImageViewId = builder.iconImageViewId
    val mediaContentViewGroupId = builder.mediaContentViewGroupId
    val starRatingContentViewGroupId = builder.starRatingContentViewGroupId
    val callToActionButtonId = builder.callToActionButtonId
    val optionsContentViewGroupId = builder.optionsContentViewGroupId

    @Keep
    class Builder(val layoutResourceId: Int) {
        /**
         * Each id starts at -1, the value the binder keeps for a view the layout does not have.
         */
        internal var headlineTextViewId = -1
        internal var bodyTextViewId = -1
        internal var advertiserTextViewId = -1
        internal var iconImageViewId = -1
        internal var mediaContentViewGroupId = -1
        internal var starRatingContentViewGroupId = -1
        internal var callToActionButtonId = -1
        internal var optionsContentViewGroupId = -1

        /**
         * apply returns this Builder, so Builder(layout).setHeadlineTextViewId(h).build() works in
         * one chain. Setting the same view twice keeps the last id.
         */
        fun setHeadlineTextViewId(id: Int) = apply { headlineTextViewId = id }
        fun setBodyTextViewId(id: Int) = apply { bodyTextViewId = id }
        fun setAdvertiserTextViewId(id: Int) = apply { advertiserTextViewId = id }
        fun setIconImageViewId(id: Int) = apply { iconImageViewId = id }
        fun setMediaContentViewGroupId(id: Int) = apply { mediaContentViewGroupId = id }
        fun setStarRatingContentViewGroupId(id: Int) = apply { starRatingContentViewGroupId = id }
        fun setCallToActionButtonId(id: Int) = apply { callToActionButtonId = id }
        fun setOptionsContentViewGroupId(id: Int) = apply { optionsContentViewGroupId = id }
        /**
         * The binder's constructor is private, so build() is the only way to make one. One Builder
         * can build several binders, and each keeps the values set at that moment.
         */
        fun build() = CrackleNativeAdViewBinder(this)
    }
}
