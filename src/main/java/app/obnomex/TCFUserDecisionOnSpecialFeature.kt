/*
 * Records nullable consent for one TCF special feature by id, with no legitimate-interest field.
 */
package app.obnomex

data class TCFUserDecisionOnSpecialFeature (
    override var id: Int,
    override var consent: Boolean?
) : TcfItem
