/*
 * Groups the user's TCF choices by purpose, special feature and vendor.
 */
package app.obnomex

data class TCFUserDecisions(
    val purposes: List<TCFUserDecisionOnPurpose>?,
    val specialFeatures: List<TCFUserDecisionOnSpecialFeature>?,
    val vendors: List<TCFUserDecisionOnVendor>?,
    val adTechProviders: List<AdTechProviderDecision> = emptyList()
)
