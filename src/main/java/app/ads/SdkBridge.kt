package app.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger

/** Counts the Mintegral loads in flight: each load's onStart is balanced by an onStop. */
internal object SdkBridge {
    val loadsInFlight = AtomicInteger()

    fun onStart(context: Context) {
        loadsInFlight.incrementAndGet()
    }

    fun onStop(context: Context) {
        loadsInFlight.decrementAndGet()
    }
}
