package ads.cache

import androidx.annotation.Keep
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.Serializable
import tech.jalvalor.core_sdk.core.AdUnitInfo

/**
 * A list that can be read while other threads add to it; on the wire it is a plain list.
 * It is itself the list, so it can be used wherever a list is.
 * The config code reads it under several names, all of them this same list.
 */
@Keep
@Serializable(with = CopyOnWriteListSerializer::class)
class AdUnitCollection<T>(val items: CopyOnWriteArrayList<T> = CopyOnWriteArrayList()) : MutableList<T> by items {
    val b get() = items
    val units get() = items
    val list get() = items
    val names get() = items
    val values get() = items
    val ids get() = items
    val sspIds get() = items
    val enabledSsps get() = items
    val allowedSsps get() = items
    val sspConfigs get() = items
    val adUnits get() = items
    val ads get() = items
    val records get() = items
    val versions get() = items
    val sspNames get() = items
    val activeSsps get() = items
    val bidders get() = items
}

/** The names the config serializer uses for the list and its ad units. */
typealias CopyOnWriteList<T> = AdUnitCollection<T>
typealias AdUnit = AdUnitInfo
