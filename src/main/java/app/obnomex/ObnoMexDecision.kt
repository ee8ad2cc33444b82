/*
 * Holds one consent decision by id, with nullable consent and legitimate-interest flags.
 */
package app.obnomex

data class ObnoMexDecision(
    override var consent: Boolean?,
    override var id: Int,
    override var legitimateInterestConsent: Boolean?
) : TcfDecision
