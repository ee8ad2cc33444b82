package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** One stats upload: ad-unit stats or SSP stats. */
@Keep
@Serializable
data class AdUnitDataRequest(
    val listOfSdkAdUnitData: List<AdUnitInfoPayload>,
    val listOfSdkInHouseData: List<InHouseInfoPayload>,
)
