/*
 * Gives each AdViewListener callback listed here an empty body that does nothing, so an
 * implementer overrides only the events it cares about and ignores the rest.
 */
package io.bidmachine.rendering.ad.view

import io.bidmachine.rendering.model.BrokenCreativeEvent
import io.bidmachine.rendering.model.Error
import io.bidmachine.rendering.model.PrivacySheetParams
import io.bidmachine.util.SystemComponent
import io.bidmachine.util.viewabilitytracker.model.ActionEvent

public interface SimpleAdViewListener : AdViewListener {

    override fun onAdLoaded(ad: AdView) = Unit

    override fun onAdAppeared(ad: AdView) = Unit

    override fun onAdShown(ad: AdView) = Unit

    override fun onAdClicked(ad: AdView, systemComponent: SystemComponent?) = Unit

    override fun onAdDisappeared(ad: AdView) = Unit

    override fun onAdFinished(ad: AdView) = Unit

    override fun onAdFailToLoad(ad: AdView, error: Error) = Unit

    override fun onAdFailToShow(ad: AdView, error: Error) = Unit

    override fun onAdExpired(ad: AdView) = Unit

    override fun onOpenPrivacySheet(ad: AdView, privacySheetParams: PrivacySheetParams) = Unit

    /**
     * The error here is io.bidmachine.util.Error, not the imported rendering Error that the
     * failure callbacks take, which is why it is written with its full name.
     */
    override fun onViewabilityEvent(ad: AdView, actionEvent: ActionEvent, error: io.bidmachine.util.Error?) = Unit

    override fun onBrokenCreativeEvent(ad: AdView, brokenCreativeEvent: BrokenCreativeEvent) = Unit

}
