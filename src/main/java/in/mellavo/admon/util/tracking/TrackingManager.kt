package `in`.mellavo.admon.util.tracking

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.model.TrackingEvent

/**
 * Main tracking manager for Admon
 * Manages tracking data collection and synchronization
 */
class TrackingManager private constructor() {

    private var initDone = false
    private lateinit var trackingDataManager: TrackingDataManager
    private lateinit var trackingSyncManager: TrackingSyncManager
    private var useAdmonTrackingInfra = false
    private var versionCode = "0"
    private val criticalTracking = mutableListOf<String>()


    // Private method to create tracking event with sanitization and common fields
    private fun createTrackingEvent(
        name: String,
        provider: String,
        campaign: String,
        origin: String,
        format: String,
        group: String,
        source: String,
        context: String,
        objectId: String
    ): TrackingEvent {
        // Sanitize all string inputs to only allow a-z, A-Z, 0-9 and _ . @ ~ #
        val sanitizedName = sanitizeTrackingField(name)
        val sanitizedProvider = sanitizeTrackingField(provider)
        val sanitizedCampaign = sanitizeTrackingField(campaign)
        val sanitizedOrigin = sanitizeTrackingField(origin)
        val sanitizedFormat = sanitizeTrackingField(format)
        val sanitizedGroup = sanitizeTrackingField(group)
        val sanitizedSource = sanitizeTrackingField(source)
        val sanitizedContext = sanitizeTrackingField(context)
        val sanitizedObjectId = sanitizeTrackingField(objectId)
        
        // Get current timestamp
        val timestamp = MediationUtil.getCurrentTimestamp()
        
        // Get tracking ID from config
        val trackingId = AdmonMediation.instance.admonConfig.trackingId()
        
        // Ensure version code is set
        if (versionCode == "0") {
            // createTrackingEvent only runs after initialize(), so this matters only when
            // buildNumber itself is 0. In that case it is read again on every event.
            versionCode = AdmonMediation.instance.applicationData.buildNumber.toString()
        }
        
        return TrackingEvent(
            k = sanitizedName,
            p = sanitizedProvider,
            c = sanitizedCampaign,
            o = sanitizedOrigin,
            f = sanitizedFormat,
            g = sanitizedGroup,
            s = sanitizedSource,
            b = versionCode,
            cc = timestamp,
            rid = trackingId,
            t = 0,
            co = sanitizedContext,
            oid = sanitizedObjectId
        )
    }
    
    /**
     * Process and execute all critical tracking events
     */
    private fun processCriticalTracking() {
        // Entries are the nine escaped fields joined with ":", in the order built by track(), with
        // a tenth "latency" part for trackLatency(). Kotlin's split keeps trailing empty strings,
        // so empty context and objectId still give nine parts.
        for (criticalEvent in criticalTracking) {
            val parts = criticalEvent.split(":").map { unescapeQueueField(it) }
            if (parts.size >= 9) {
                // Extract individual components
                val id = parts[0]
                val provider = parts[1]
                val campaign = parts[2]
                val origin = parts[3]
                val format = parts[4]
                val group = parts[5]
                val source = parts[6]
                val context = parts[7]
                val objectId = parts[8]
                
                // Execute the tracking
                if (parts.size >= 10 && parts[9] == "latency") {
                    trackLatency(id, provider, campaign, origin, format, group, source, context, objectId)
                } else {
                    track(id, provider, campaign, origin, format, group, source, context, objectId)
                }
            } else {
                Logger.w(TAG, "Tracking: Invalid critical tracking format: $criticalEvent")
            }
        }
        // Cleared only after the whole loop. Entries with fewer than nine parts are logged and
        // dropped, not kept for retry.
        criticalTracking.clear()
    }
    
    private fun escapeQueueField(v: String): String = v.replace("%", "%25").replace(":", "%3A")

    private fun unescapeQueueField(v: String): String = v.replace("%3A", ":").replace("%25", "%")

    /**
     * Sanitize tracking field to only allow a-z, A-Z, 0-9 and _ . @ ~ #
     */
    private fun sanitizeTrackingField(field: String): String {
        // Each disallowed character becomes one "-", so length is kept. For example, "ad unit/1"
        // becomes "ad-unit-1".
        return field.replace(Regex("[^a-zA-Z0-9_.@~#]"), "-")
    }


    /**
     * Start the background sync scheduler
     */
    private fun startSyncScheduler() {
        // 30000 ms is 30 s. Failures are only logged, so a failed run does not stop later ones or
        // reach the caller.
        ExecutorUtil.scheduleRoutineTask({
            trackingSyncManager.syncPendingTracking()
        }, 30000L) { e ->
            Logger.e(TAG, "Tracking: Scheduled sync failed", e)
        }
    }
    
    /**
     * Force sync all pending tracking data to server immediately
     */
    suspend fun forceSyncToServer() {
        // Both managers are lateinit. Touching them before initialize() would throw
        // UninitializedPropertyAccessException.
        if (!initDone) {
            Logger.w(TAG, "Tracking: Cannot force sync - not initialized")
            return
        }
        
        Logger.d(TAG, "Tracking: Force sync triggered")
        trackingSyncManager.forceSyncToServer()
    }
    
    /**
     * Get the sync manager for external control
     */
    internal fun getSyncManager(): TrackingSyncManager = trackingSyncManager
    

    companion object {

        private const val TAG = "Util:"

        // Singleton instance
        val instance: TrackingManager by lazy { TrackingManager() }

    }


    suspend fun initialize() {
        if (initDone) {
            Logger.d(TAG, "Tracking: Already initialized")
            return
        }
        
        Logger.d(TAG, "Tracking: Initializing")
        
        // Initialize managers
        trackingDataManager = TrackingDataManager()
        // The sync manager shares this data manager, so it uploads exactly what track() stores.
        trackingSyncManager = TrackingSyncManager(trackingDataManager)
        
        // Load existing data
        trackingDataManager.loadData()
        
        // Set version code from application data
        versionCode = AdmonMediation.instance.applicationData.buildNumber.toString()
        
        // Must be set before replaying the queue so that track() handles each entry instead of
        // adding it back to criticalTracking while that list is being iterated.
        initDone = true
        
        // Check experiment variant to determine if Admon tracking infrastructure should be used
        val expV = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_tracking_infra")
        
        // Set useAdmonTrackingInfra based on experiment variant
        // variant != 0 means Admon tracking is enabled
        useAdmonTrackingInfra = (expV != 0)
        
        // Process all critical tracking events
        processCriticalTracking()
        
        // Sync pending data once if Admon tracking is disabled, otherwise sync periodically
        if (!useAdmonTrackingInfra) {
            // Even with the infrastructure off, one pass runs so that events stored earlier are
            // still sent.
            trackingSyncManager.syncPendingTracking()
        } else {
            // Start background sync scheduler
            startSyncScheduler()
        }
        
        Logger.d(TAG, "Tracking: Initialization complete")
    }
    
    /**
     * Track an event with the specified parameters.
     * Events are queued until the manager is initialized.
     */
    fun track(
        k: String,
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String,
        co: String = "",
        oid: String = ""
    ) {
        if (!initDone) {
            // Colon-joined so processCriticalTracking can split it back into the nine arguments.
            val queueEntry = listOf(k, p, c, o, f, g, s, co, oid).joinToString(":") { escapeQueueField(it) }
            criticalTracking.add(queueEntry)
            Logger.d(TAG, "Tracking: Queuing tracking event (not initialized): $k")
            return
        }
        // This path passes the raw, unsanitized fields to trackCounter.
        if (!useAdmonTrackingInfra) {
            // Fall back to the config's counter tracking
            AdmonMediation.instance.admonConfig.trackCounter(k, p, c, o, f, g, s, co, oid)
            return
        }
        
        Logger.d(TAG, "Tracking: Sending tracking: k=$k p=$p c=$c o=$o f=$f g=$g s=$s")
        
        // Create tracking event with all common fields
        val trackingEvent = createTrackingEvent(k, p, c, o, f, g, s, co, oid)
        
        // Save tracking data on background thread
        ExecutorUtil.launchDefault({
            val saved = trackingDataManager.addTracking(trackingEvent)
            // Data is persisted only when addTracking reports the event was accepted.
            if (saved) trackingDataManager.saveData()
        }) { e ->
            Logger.e(TAG, "Tracking: Failed to save tracking data", e)
        }
    }
    
    /**
     * Track a latency event.
     * Only recorded when Admon tracking infrastructure is enabled;
     * events are queued until the manager is initialized.
     */
    fun trackLatency(
        k: String,
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String,
        co: String = "",
        oid: String = ""
    ) {
        // This catch covers only the synchronous part. Errors inside the background block go to
        // the handler below.
        try {
            if (!initDone) {
                val queueEntry = listOf(k, p, c, o, f, g, s, co, oid).joinToString(":") { escapeQueueField(it) } + ":latency"
                criticalTracking.add(queueEntry)
                Logger.d(TAG, "Tracking: Queuing tracking event (not initialized): $k")
                return
            }
            // Unlike track(), there is no trackCounter fallback here, so latency events are
            // dropped when the infrastructure is off.
            if (!useAdmonTrackingInfra) {
                return
            }

            Logger.d(TAG, "Tracking: Sending latency tracking: k=$k p=$p c=$c o=$o f=$f g=$g s=$s")
            
            // Create tracking event with all common fields using the helper method
            val trackingEvent = createTrackingEvent(k, p, c, o, f, g, s, co, oid)
            
            // Save latency tracking data on background thread
            ExecutorUtil.launchDefault({
                val saved = trackingDataManager.addTracking(trackingEvent)
                if (saved) trackingDataManager.saveData()
            }) { e ->
                Logger.e(TAG, "Tracking: Failed to save tracking data", e)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Tracking: Exception while sending latency tracking", e)
        }
    }
}
