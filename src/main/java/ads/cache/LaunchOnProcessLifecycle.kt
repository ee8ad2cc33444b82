package ads.cache

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Launches [ServerConfigRefreshJob] in the [ProcessLifecycleOwner] scope on the IO dispatcher.
 */
public class LaunchOnProcessLifecycle(
    private val context: Context,
    private val refreshEnabled: Boolean,
    private val testMode: Boolean,
) : () -> Unit {
    override fun invoke() {
        // ProcessLifecycleOwner's scope lives as long as the app process, so the job is not tied
        // to any one screen.
        val lifecycleScope: LifecycleCoroutineScope =
            ProcessLifecycleOwner.get().lifecycleScope
        // Runs on the IO dispatcher so the refresh stays off the calling thread.
        lifecycleScope.launch(Dispatchers.IO) {
            ServerConfigRefreshJob(
                fullRefresh = refreshEnabled,
                force = testMode,
                context = context,
            ).run()
        }
    }
}

/** The refresh launcher under the name the stats tracker uses. */
typealias ConnectivityListener = LaunchOnProcessLifecycle
