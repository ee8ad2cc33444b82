/*
 * Mutable holder of ad network details; every field is nullable and defaults to null.
 */
package `in`.mellavo.admon.adSources

data class AdData(

    var networkName:String? = null,
    var creativeId:String? = null,
    var networkPlacement:String?=null,
    var waterfallName:String? = null
)
