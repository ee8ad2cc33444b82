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
