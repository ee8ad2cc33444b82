package ads.cache

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LaunchOnAppStart(
    private val context: Context,
    private val refresh: Int
) : () -> Unit {
    override fun invoke() {
        // Runs in the process-wide lifecycle scope on the IO dispatcher. The work is not tied to
        // any activity and does not block the main thread.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            loadOnAppStart(context, refresh)
        }
    }
}

/**
 * Runs once the network is up: sends the pending error reports and, for a refresh of 1, fetches
 * the app's config from the backend (with no house-ad settings of its own).
 */
internal suspend fun loadOnAppStart(context: Context, refresh: Int) {
    FailLogUploader.uploadFailLogs()
    if (refresh == 1) runSdkSetup(context, "", "[]")
}
