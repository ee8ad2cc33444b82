package remote

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.PropertyDetails
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError

/**
 * The Ignite service app's interface, bound with the intent of [ACTION] in [SERVICE_PACKAGE].
 * Requests other than authorize carry the session token that authorize gave.
 * getApplications answers a Bundle holding [KEY_APPLICATIONS] (a JSON array of
 * {"packageName", "title"}) or [KEY_ERROR_CODE] and [KEY_ERROR_MESSAGE]; with useCache it may answer
 * the list it gave before.
 */
interface IIgniteService : IInterface {
    fun authorize(apiKey: String?, secret: String, metadata: Bundle, callback: AuthCallback)

    fun getApplications(token: String?, params: Bundle, action: Bundle, useCache: Boolean): Bundle

    fun install(
        token: String?,
        packageName: String,
        extras: Bundle,
        callback: IResponseCallback<InstallationResponse, InstallationProgress, InstallationError>,
    )

    fun getProperty(token: String?, name: String, onChange: PropertyChangeCallback?): PropertyDetails?

    fun trackEvent(packageName: String, code: Int, message: String?)

    /** The service's side: its binder, which hands the interface to clients in the same process. */
    abstract class Stub : Binder(), IIgniteService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            fun asInterface(binder: IBinder?): IIgniteService? =
                binder?.queryLocalInterface(DESCRIPTOR) as? IIgniteService
        }
    }

    companion object {
        const val DESCRIPTOR = "com.welsavel.ignite.service.IIgniteService"
        const val ACTION = "com.welsavel.ignite.service.BIND"
        const val SERVICE_PACKAGE = "com.welsavel.ignite.service"
        const val KEY_APPLICATIONS = "applications"
        const val KEY_ERROR_CODE = "errorCode"
        const val KEY_ERROR_MESSAGE = "errorMessage"
    }
}
