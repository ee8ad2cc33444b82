/*
 * Holds the daily stats of one ad unit: timing totals, two request/load/impression count sets,
 * revenue with its count, per-SSP stats and a synced flag. The readable properties map onto the
 * letter fields. Those with setters write straight through to them. writeSelf passes all eight
 * fields in declaration order to writeElements.
 */
package tech.jalvalor.core_sdk.core

import ads.cache.AdUnitCollection
import ads.cache.AdUnitStatsSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Daily stats of one ad unit (wire "d3").
 */
@Keep
@Serializable(with = AdUnitStatsSerializer::class)
class AdUnitStats(
    var a: String = "",
    var b: AdSettings = AdSettings(),
    var c: AdSettingsItem = AdSettingsItem(),
    var d: AdSettingsItem = AdSettingsItem(),
    var e: Double = 0.0,
    var f: Long = 0L,
    var g: AdUnitCollection<SspStats> = AdUnitCollection(),
    var h: Boolean = false,
) {

    /**
     * adUnitId, revenue, revenueCount and isSynced are the only writable aliases. launch, metrics,
     * inHouseCounts and ssps return the held objects, whose own fields can be updated in place.
     */
    var adUnitId get() = a; set(v) { a = v }
    val launch get() = b
    val metrics get() = c
    val inHouseCounts get() = d
    var revenue get() = e; set(v) { e = v }
    var revenueCount get() = f; set(v) { f = v }
    val ssps get() = g
    var isSynced get() = h; set(v) { h = v }

    /**
     * name returns the same value as adUnitId, and settings returns the same AdSettingsItem as
     * metrics.
     */
    val name get() = adUnitId
    val sspStats get() = g
    val settings get() = c

    companion object {
        @JvmStatic
        fun writeSelf(self: AdUnitStats, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, AdUnitStatsSerializer.childSerializers(), self.a, self.b, self.c, self.d, self.e, self.f, self.g, self.h)
    }
}
