package tech.jalvalor.core_sdk

import androidx.annotation.Keep

/**
 * Banner sizes a publisher asks for. Collapsible sizes carry the edge the banner collapses to
 * ("top" or "bottom"); adaptive ones the width in dp.
 */
@Keep
sealed class AdSize {
    object BANNER : AdSize() {
        class CollapsibleBanner(val position: String) : AdSize()
    }

    object LARGE : AdSize() {
        class CollapsibleLargeBanner(val position: String) : AdSize()
    }

    object RECTANGLE : AdSize()
    object LEADERBOARD : AdSize()
    class InlineAdaptive(val width: Int) : AdSize()

    class AnchoredAdaptive(val width: Int) : AdSize() {
        class CollapsibleAdaptive(val width: Int, val position: String) : AdSize()
    }

    class CUSTOM(val width: Int, val height: Int) : AdSize()
}
