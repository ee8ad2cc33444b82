package state

/** The MRAID state of an ad's web view; its name in lower case is what the creative is told. */
enum class AdLoadState {
    LOADING, DEFAULT;

    override fun toString() = name.lowercase()
}
