package app.ads

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/** Shared state of the Mintegral adapter (ZZS12 and its core ZZS5). */
internal object MintegralAdapterState {
    /** Set by setAppVolume when the app is muted: videos loaded afterwards play muted. */
    val isMuted = AtomicBoolean(false)

    /** Milliseconds after a load starts that SdkBridge.onStop balances its onStart. */
    const val timeout = 30_000L

    /** The Mintegral app id the SDK was started with. */
    @Volatile
    var appId = ""

    /** What waits for the Mintegral SDK to start: each runs when its init succeeds. */
    val initCallbacks = CopyOnWriteArrayList<() -> Unit>()
}
