package app.scripts

import android.content.Context
import com.draratix.android.sdk.core.DraraTixController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Keeps the endpoint that the core script shares ads through, and stores it for the next start. */
suspend fun DraraTixController.updateSharingEndpoint(sharingEndpoint: String) {
    this.sharingEndpoint = sharingEndpoint
    withContext(Dispatchers.IO) {
        module.context.getSharedPreferences("draratix_prefs_internal", Context.MODE_PRIVATE)
            .edit().putString("sharing_endpoint", sharingEndpoint).commit()
    }
}
