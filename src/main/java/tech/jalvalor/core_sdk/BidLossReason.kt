package tech.jalvalor.core_sdk

import androidx.annotation.Keep

/** Why a header-bid loss notice is sent. */
@Keep
enum class BidLossReason {
    LostToHigherBid
}
