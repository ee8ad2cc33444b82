/*
 * Pairs an ad tech provider id with the user's yes-or-no consent.
 */
package app.obnomex

data class AdTechProviderDecision(
    val id: Int,
    val consent: Boolean,
)
