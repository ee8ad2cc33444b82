/*
 * Parses a JSON array of placements into a name-keyed map and relays the core script's
 * per-placement ad events to each placement's listener. The script names a placement by its id as
 * text. notify finds the placement whose id prints to that text and posts the listener call to the
 * main looper. Until initializePlacements has run, no event can match a placement, so events that
 * arrive earlier are dropped.
 */
package app.placement

import android.os.Handler
import android.os.Looper
import app.jsengine.JsEngine
import com.draratix.android.sdk.annotation.RetainMethodSignature
import com.draratix.android.sdk.placement.PlacementListener
import com.draratix.android.sdk.placement.PlacementType
import com.draratix.android.sdk.placement.RewardedPlacementListener
import org.json.JSONArray

/**
 * Holds the placements and, as `HYPRPlacementListener`, hears from the core script about their
 * ads; each event reaches the placement's listener on the main thread.
 */
class PlacementControllerImpl(jsEngine: JsEngine) : PlacementController {

    /**
     * Keyed by name, so a later JSON entry with the same name replaces the earlier object but
     * keeps its original iteration position.
     */
    private val byName = LinkedHashMap<String, PlacementImpl>()
    private val main = Handler(Looper.getMainLooper())

    init {
        jsEngine.addInterface("HYPRPlacementListener", this)
    }

    /**
     * Builds a new set on each read, typed as the public Placement interface.
     */
    override val placements get() = byName.values.toSet<com.draratix.android.sdk.placement.Placement>()

    override fun getPlacement(name: String) = byName[name]

    override fun initializePlacements(placementsJson: String) {
        val array = JSONArray(placementsJson)
        for (i in 0 until array.length()) {
            val json = array.getJSONObject(i)
            // The JSON side is uppercased before the match, so "abc" is compared as "ABC". A
            // missing type gives "", which matches nothing and falls to INVALID.
            val type = PlacementType.entries.firstOrNull { it.name == json.optString("type").uppercase() }
                ?: PlacementType.INVALID
            // getString and getLong throw on a missing name or id, which ends the loop with the
            // earlier entries already stored.
            val name = json.getString("name")
            byName[name] = PlacementImpl(PlacementID(json.getLong("id")), type, name)
        }
    }

    private fun notify(placementId: String, event: (PlacementImpl, PlacementListener) -> Unit) {
        // Linear search over all placements. An id that matches none drops the event without any
        // notice.
        val placement = byName.values.firstOrNull { it.id.toString() == placementId } ?: return
        // The listener is read when the posted block runs, not now, so a listener set in between
        // still hears the event.
        main.post { placement.placementListener?.let { event(placement, it) } }
    }

    @RetainMethodSignature
    fun adAvailable(placementId: String) {
        // Set on the calling thread before the post, so isAdAvailable turns true even when no
        // listener is set.
        byName.values.firstOrNull { it.id.toString() == placementId }?.adAvailable = true
        notify(placementId) { p, l -> l.onAdAvailable(p) }
    }

    @RetainMethodSignature
    fun adNotAvailable(placementId: String) = notify(placementId) { p, l -> l.onAdNotAvailable(p) }

    @RetainMethodSignature
    fun adStarted(placementId: String) = notify(placementId) { p, l -> l.onAdStarted(p) }

    @RetainMethodSignature
    fun adClosed(placementId: String, finished: Boolean) = notify(placementId) { p, l -> l.onAdClosed(p, finished) }

    @RetainMethodSignature
    fun adDisplayError(placementId: String, error: String) = notify(placementId) { p, l -> l.onAdDisplayError(p, error) }

    /**
     * Only listeners that also implement RewardedPlacementListener hear the reward.
     */
    @RetainMethodSignature
    fun adRewarded(placementId: String, rewardText: String, rewardQuantity: Int) = notify(placementId) { p, l ->
        (l as? RewardedPlacementListener)?.onAdRewarded(p, rewardText, rewardQuantity)
    }
}
