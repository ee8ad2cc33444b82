/*
 * Holds one caching bucket's index, floor, ceiling, reload cap and tracking string.
 */
package `in`.mellavo.admon.feature.caching

data class CachingBucketData(val bucketIndex: Int, val floor: String, val ceiling: String, val reloadCap: Int, val trackingData: String)
