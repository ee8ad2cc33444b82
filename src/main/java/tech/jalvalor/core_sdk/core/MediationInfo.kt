package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep

/** Mediation data a host adapter sets for an SSP; [b] is sent as the request agent. */
@Keep
data class MediationInfo(val b: String)
