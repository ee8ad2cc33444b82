// Stand-in for the Usercentrics consent SDK's language list (com.usercentrics.sdk.v2.language.data.LanguageData),
// as decoded from the languages endpoint.
package com.usercentrics.sdk.v2.language.data

import kotlinx.serialization.Serializable

@Serializable
data class LanguageData(val languagesAvailable: List<String> = emptyList())
