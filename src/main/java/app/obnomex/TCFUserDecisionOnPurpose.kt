/*
 * Records consent and legitimate-interest choices for one TCF purpose by id; either flag may be
 * null.
 */
package app.obnomex

data class TCFUserDecisionOnPurpose(
    override var id: Int,
    override var consent: Boolean?,
    override var legitimateInterestConsent: Boolean?
) : TcfItem, TcfDecision
