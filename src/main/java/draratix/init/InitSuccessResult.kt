/*
 * Init outcome carrying the placements JSON reported on successful initialization.
 */
package draratix.init

internal class InitSuccessResult(val placementJson: String) : InitResult()
