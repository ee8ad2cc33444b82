/*
 * Builds the AdForm that matches an ad element's type, giving it the application context, the
 * shared repository and the caller's listener, event callback and optional broken-creative
 * detector. Video and Mraid elements also get a measurer, built from the element's measurer
 * factory and parameter list and wrapped in one composite, and HTML forms also receive the
 * element's scripts config. Building a measurer never stops the form from being made: a missing
 * factory, an empty list or no usable result leaves the form with a null measurer.
 */
package io.bidmachine.rendering.internal.adform

import android.content.Context
import io.bidmachine.rendering.Repository
import io.bidmachine.rendering.internal.adform.countdown.CountdownAdForm
import io.bidmachine.rendering.internal.adform.html.HtmlAdForm
import io.bidmachine.rendering.internal.adform.image.ImageAdForm
import io.bidmachine.rendering.internal.adform.label.LabelAdForm
import io.bidmachine.rendering.internal.adform.progress.ProgressAdForm
import io.bidmachine.rendering.internal.adform.video.VideoAdForm
import io.bidmachine.rendering.internal.detector.brokencreative.BrokenCreativeDetector
import io.bidmachine.rendering.internal.event.AdEventCallback
import io.bidmachine.rendering.measurer.CompositeHtmlMeasurer
import io.bidmachine.rendering.measurer.CompositeVideoMeasurer
import io.bidmachine.rendering.measurer.HtmlMeasurer
import io.bidmachine.rendering.measurer.MeasurerFactory
import io.bidmachine.rendering.measurer.VideoMeasurer
import io.bidmachine.rendering.model.AdElementParams
import io.bidmachine.rendering.model.AdElementType
import io.bidmachine.rendering.model.MeasurerParams

internal class AdFormFactory(
    context : Context,
    private val repository: Repository
) {

    /**
     * Every form and measurer gets this rather than the given context, so none holds on to a
     * shorter-lived context such as an Activity.
     */
    private val applicationContext = context.applicationContext

    fun createAdForm(
        assetsHolder: Any,
        adElementParams: AdElementParams,
        adFormListener: AdFormListener,
        eventCallback: AdEventCallback,
        brokenCreativeDetector: BrokenCreativeDetector?
    ): AdForm {
        // The when is the return value and has no else branch, so it must cover every
        // AdElementType, and a new type will not compile until it gets a branch here.
        return when (adElementParams.adElementType) {
            AdElementType.Image -> ImageAdForm(
                context = applicationContext,
                assetsHolder = assetsHolder,
                repository = repository,
                adElementParams = adElementParams,
                adFormListener = adFormListener,
                eventCallback = eventCallback,
                brokenCreativeDetector = brokenCreativeDetector
            )
            // The video measurer may be null, so VideoAdForm must cope with having none.
            AdElementType.Video -> VideoAdForm(
                context = applicationContext,
                assetsHolder = assetsHolder,
                repository = repository,
                adElementParams = adElementParams,
                adFormListener = adFormListener,
                eventCallback = eventCallback,
                brokenCreativeDetector = brokenCreativeDetector,
                measurer = createVideoMeasurer(
                    adElementParams.measurerFactory,
                    adElementParams.measurerParamsList
                )
            )
            // Mraid elements are rendered by HtmlAdForm, which also takes an HTML measurer and the
            // scripts config.
            AdElementType.Mraid -> HtmlAdForm(
                context = applicationContext,
                assetsHolder = assetsHolder,
                repository = repository,
                adElementParams = adElementParams,
                adFormListener = adFormListener,
                eventCallback = eventCallback,
                brokenCreativeDetector = brokenCreativeDetector,
                measurer = createHtmlMeasurer(
                    adElementParams.measurerFactory,
                    adElementParams.measurerParamsList
                ),
                scriptsConfigData = adElementParams.scriptsConfig
            )
            // Progress, Countdown and Label forms, like Image, take no measurer.
            AdElementType.Progress -> ProgressAdForm(
                context = applicationContext,
                assetsHolder = assetsHolder,
                repository = repository,
                adElementParams = adElementParams,
                adFormListener = adFormListener,
                eventCallback = eventCallback,
                brokenCreativeDetector = brokenCreativeDetector
            )
            AdElementType.Countdown -> CountdownAdForm(
                context = applicationContext,
                assetsHolder = assetsHolder,
                repository = repository,
                adElementParams = adElementParams,
                adFormListener = adFormListener,
                eventCallback = eventCallback,
                brokenCreativeDetector = brokenCreativeDetector
            )
            AdElementType.Label -> LabelAdForm(
                context = applicationContext,
                assetsHolder = assetsHolder,
                repository = repository,
                adElementParams = adElementParams,
                adFormListener = adFormListener,
                eventCallback = eventCallback,
                brokenCreativeDetector = brokenCreativeDetector
            )
        }
    }

    /**
     * Returns null if there is no factory or no params, and otherwise asks the factory for one
     * measurer per entry by its name and parameters. For example, three entries where one throws
     * and one returns null give a composite holding one measurer.
     */
    fun createVideoMeasurer(
        measurerFactory: MeasurerFactory?,
        measurerParamsList: List<MeasurerParams>?
    ): VideoMeasurer? = if (measurerFactory == null || measurerParamsList.isNullOrEmpty()) {
        null
    } else {
        // runCatching turns anything one entry throws into null, which mapNotNull then drops, so
        // the remaining entries still get built.
        val measurers = measurerParamsList.mapNotNull { measurerParams ->
            runCatching {
                measurerFactory.createVideoMeasurer(
                    applicationContext,
                    measurerParams.name,
                    measurerParams.parameters
                )
            }.getOrNull()
        }
        // If every entry failed, the result is null rather than an empty composite.
        if (measurers.isEmpty()) {
            null
        } else {
            CompositeVideoMeasurer(measurers)
        }
    }

    /**
     * Works like createVideoMeasurer but for HTML, with the same null rules and the same handling
     * of failed entries.
     */
    fun createHtmlMeasurer(
        measurerFactory: MeasurerFactory?,
        measurerParamsList: List<MeasurerParams>?
    ): HtmlMeasurer? = if (measurerFactory == null || measurerParamsList.isNullOrEmpty()) {
        null
    } else {
        val measurers = measurerParamsList.mapNotNull { measurerParams ->
            runCatching {
                measurerFactory.createHtmlMeasurer(
                    applicationContext,
                    measurerParams.name,
                    measurerParams.parameters
                )
            }.getOrNull()
        }
        // Even a single surviving measurer is wrapped in a composite.
        if (measurers.isEmpty()) {
            null
        } else {
            CompositeHtmlMeasurer(measurers)
        }
    }

}
