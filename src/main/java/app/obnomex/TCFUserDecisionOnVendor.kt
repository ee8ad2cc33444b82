/*
 * Records consent and legitimate-interest choices for one TCF vendor by id; both flags are
 * nullable.
 */
package app.obnomex

data class TCFUserDecisionOnVendor (
    override var id: Int,
    override var consent: Boolean?,
    override var legitimateInterestConsent: Boolean?
) : TcfItem, TcfDecision
