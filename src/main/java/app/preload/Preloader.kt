package app.preload

/** What the core script asks of the preload store (`HYPRCacheListener`). */
interface Preloader {
    fun preloadPortraitImage(portraitUrl: String, width: Int, height: Int, cacheable: Boolean?)
    fun preloadUIImage(url: String, width: Int, height: Int, scale: Float?, cacheable: Boolean?, offsetX: Int?, offsetY: Int?)
    fun removeInstance(viewModelIdentifier: String)
    fun storeInstance(viewModelIdentifier: String)
}

/** Tells the core script that a preloaded instance went. */
interface AdRecordSerializer {
    fun notifyInstanceRemoved(viewModelIdentifier: String)
}
