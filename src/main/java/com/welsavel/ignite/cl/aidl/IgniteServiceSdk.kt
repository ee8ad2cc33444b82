/*
 * Binds the app to the Ignite service and sends its requests there. init keeps one instance per
 * credential pair in a volatile companion field, and saves the pair to private preferences.
 * connect binds through an intent aimed at the service package and puts the binder in the shared
 * RequestContext. It then authorises on ServiceExecutor's single thread, so the session ends up on
 * the IgniteServiceConnection. getApplications and install read that binder and session, so they
 * only work after connect has succeeded. Install answers are reposted to the main thread, and
 * setAutoUpdate stores the opt-in and schedules or cancels the update job.
 */
package com.welsavel.ignite.cl.aidl

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.ignite.connection.AuthErrorHandler
import app.ignite.connection.AuthorizeAction
import app.ignite.connection.IgniteServiceConnection
import app.ignite.connection.NotifyingConnectionCallbacks
import app.service.ServiceLayerPreferences
import app.updater.AppUpdateJobs
import client.ClientConnectionCallback
import client.RequestContext
import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.Application
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.Session
import com.welsavel.ignite.cl.aidl.client.models.TaskInfo
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import executor.ServiceExecutor
import ignite.request.ApplicationsRequest
import ignite.request.IgniteService
import ignite.request.Params
import log.IgniteLogger
import remote.AuthCallback
import remote.IIgniteService
import remote.PropertyChangeCallback
import java.lang.ref.WeakReference

/**
 * The app's client of the Ignite service app: init with the app's client credentials, connect
 * (bind the service and authorise), then list the applications it offers, install one, or let it
 * keep this app updated (setAutoUpdate). Callbacks come on the main thread.
 */
class IgniteServiceSdk private constructor(
    private val context: Context,
    private val clientId: String,
    private val clientSecret: String,
) {
    private val logger = IgniteLogger()
    private val requestContext = RequestContext(context)
    private var connection: IgniteServiceConnection? = null
    private var clientCallback: ClientConnectionCallback? = null
    private var serviceConnection: ServiceConnection? = null

    /**
     * A null connection or session makes the comparison with false fail, so the SDK counts as
     * connected only with a bound service and a session that has not yet expired.
     */
    val isConnected: Boolean
        get() = requestContext.service != null && connection?.session?.isExpired == false

    fun connect(callback: IConnectionCallback) {
        // Wraps the app's callback so that every successful connection also queues a DTID read on
        // the executor before the app is told.
        val client = ClientConnectionCallback(context, object : IConnectionCallback {
            override fun onConnected() {
                ServiceExecutor.execute { storeDtId() }
                callback.onConnected()
            }

            override fun onDisconnected(error: String?) = callback.onDisconnected(error)
        })
        clientCallback = client
        // When already connected, success is reported at once through the wrapper, without
        // rebinding; the DTID is then read again.
        if (isConnected) {
            client.onConnected()
            return
        }
        val conn = IgniteServiceConnection(
            logger, requestContext, WeakReference(context), WeakReference(client), clientId, clientSecret,
        )
        // Drops the previous binding, if any, before the new connection replaces it, so at most
        // one ServiceConnection is held.
        releaseBinding()
        connection = conn
        val intent = Intent(IIgniteService.ACTION).setPackage(IIgniteService.SERVICE_PACKAGE)
        val serviceConn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                val service = IIgniteService.Stub.asInterface(binder)
                // asInterface gives null for a null binder; the error goes to the connection's
                // error handler and no authorisation is tried.
                if (service == null) {
                    AuthErrorHandler(conn).invoke(Error(Error.NOT_CONNECTED, "Ignite service not available"))
                    return
                }
                requestContext.service = service
                val callbacks = NotifyingConnectionCallbacks(conn)
                // The service checks the client id (the connection's api key) with its secret.
                ServiceExecutor.execute {
                    // Authorisation is a binder call, so it runs on the executor thread rather
                    // than the thread that receives onServiceConnected. Its session or error goes
                    // to the connection through NotifyingConnectionCallbacks.
                    AuthorizeAction(conn, conn.clientSecret, object : AuthCallback {
                        override fun onSessionUpdated(session: Session) = callbacks.onSessionUpdated(session)

                        override fun onAuthError(error: Error) = callbacks.onAuthError(error)
                    }).invoke()
                }
            }

            // Clearing the service and session makes isConnected false, and install then fails
            // with NOT_CONNECTED until connect runs again.
            override fun onServiceDisconnected(name: ComponentName?) {
                requestContext.service = null
                conn.clearSession()
                client.onDisconnected("Ignite service disconnected")
            }
        }
        serviceConnection = serviceConn
        // BIND_AUTO_CREATE starts the service if it is not running; a false return means the
        // system found no service for the intent, and the app is told at once.
        val bound = context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE)
        if (!bound) {
            client.onDisconnected("Ignite service not available")
        }
    }

    /**
     * The request takes whatever session and service are current at call time, which may be null,
     * and runs on the executor thread.
     */
    fun getApplications(callback: IResponseCallback<List<Application>, Any, Error>, metadata: Bundle) {
        ServiceExecutor.execute(
            ApplicationsRequest(
                IgniteService(logger, connection?.session, requestContext.service),
                Params(callback, metadata, Bundle()),
            )
        )
    }

    fun install(
        packageName: String,
        callback: IResponseCallback<InstallationResponse, InstallationProgress, InstallationError>,
        extras: Bundle,
    ) {
        // The check runs on the caller's thread; a missing service or session is reported as
        // NOT_CONNECTED through the wrapper, so the app still gets it on the main thread.
        val onMain = MainThreadInstallCallback(callback)
        val service = requestContext.service
        val session = connection?.session
        if (service == null || session == null) {
            onMain.onError(InstallationError(Error.NOT_CONNECTED, "Ignite service not connected", application = Application(packageName)))
            return
        }
        // Params are a copy of the extras plus the SDK version key.
        val params = IgniteService(logger, session, service).buildBundle(extras)
        ServiceExecutor.execute {
            // Any exception from the binder call, such as a RemoteException, becomes a
            // NOT_CONNECTED InstallationError carrying the exception text.
            try {
                service.install(session.token, packageName, params, onMain)
            } catch (e: Exception) {
                onMain.onError(InstallationError(Error.NOT_CONNECTED, e.toString(), application = Application(packageName)))
            }
        }
    }

    /**
     * With optIn, the service keeps this app updated in the background (the update job, with the
     * app's metadata); without, the job is cancelled.
     */
    fun setAutoUpdate(optIn: Boolean, metadata: String?) {
        val preferences = ServiceLayerPreferences(context)
        preferences.setAutoUpdateOptIn(optIn)
        if (optIn) {
            preferences.setAppUpdateMetadata(metadata)
            // The job receives the client credentials directly, and init also saves them to
            // preferences.
            AppUpdateJobs.scheduleJob(context, clientId, clientSecret)
        } else {
            AppUpdateJobs.cancelJob(context)
        }
    }

    /**
     * The field is cleared before unbinding, so a second call does nothing. An
     * IllegalArgumentException, which is thrown when the system holds no such binding, is logged
     * and ignored.
     */
    private fun releaseBinding() {
        val previous = serviceConnection ?: return
        serviceConnection = null
        try {
            context.unbindService(previous)
        } catch (e: IllegalArgumentException) {
            logger.info("[Ignite Svc Cxn API] unbind skipped: $e")
        }
    }

    // The device's DTID, kept until the service says it changed.
    private fun storeDtId() {
        // Runs on the executor after connecting; it returns quietly if the service or session went
        // away in the meantime.
        val service = requestContext.service ?: return
        val session = connection?.session ?: return
        try {
            // The callback passed with the read forwards later property changes to AppUpdateJobs.
            val dtId = service.getProperty(session.token, "DTID", object : PropertyChangeCallback {
                override fun onPropertyChanged(propertyName: String) =
                    AppUpdateJobs.onPropertyChanged(context, propertyName)
            })
            ServiceLayerPreferences(context).setOneDtId(dtId)
        } catch (e: Exception) {
            logger.info("[Ignite Svc Cxn API] DTID not read: $e")
        }
    }

    private class MainThreadInstallCallback(
        private val callback: IResponseCallback<InstallationResponse, InstallationProgress, InstallationError>,
    ) : IResponseCallback<InstallationResponse, InstallationProgress, InstallationError> {
        /**
         * Every answer is posted to the main looper's queue, so the app receives them in the order
         * the service sent them.
         */
        private val main = Handler(Looper.getMainLooper())

        override fun onScheduled(taskInfo: TaskInfo) {
            main.post { callback.onScheduled(taskInfo) }
        }

        override fun onStart(taskInfo: TaskInfo) {
            main.post { callback.onStart(taskInfo) }
        }

        override fun onProgress(progress: InstallationProgress) {
            main.post { callback.onProgress(progress) }
        }

        override fun onSuccess(result: InstallationResponse) {
            main.post { callback.onSuccess(result) }
        }

        override fun onError(error: InstallationError) {
            main.post { callback.onError(error) }
        }
    }

    companion object {
        private const val PREF_NAME = "IGNITE_SDK_PREF"
        private const val KEY_CLIENT_ID = "KEY_CLIENT_ID"
        private const val KEY_CLIENT_SECRET = "KEY_CLIENT_SECRET"

        /**
         * Volatile so that instance() on any thread sees the latest instance without locking; only
         * init is synchronized.
         */
        @Volatile
        private var sdk: IgniteServiceSdk? = null

        /**
         * Sets the SDK up for the app's client credentials, which are kept for the update job;
         * the same credentials again keep the current connection.
         */
        @JvmStatic
        @Synchronized
        fun init(context: Context, clientId: String, clientSecret: String) {
            val current = sdk
            // Calling init("a", "s") twice keeps the first instance and its binding; the second
            // call returns here.
            if (current != null && current.clientId == clientId && current.clientSecret == clientSecret) {
                return
            }
            // With new credentials the old binding is released, and the new instance stays unbound
            // until connect is called.
            current?.releaseBinding()
            // The application context is kept, so the instance does not hold on to an activity.
            val appContext = context.applicationContext
            sdk = IgniteServiceSdk(appContext, clientId, clientSecret)
            // An empty id or secret is not saved, and any pair saved earlier remains.
            if (clientId.isNotEmpty() && clientSecret.isNotEmpty()) {
                appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_CLIENT_ID, clientId).putString(KEY_CLIENT_SECRET, clientSecret).apply()
            }
        }

        @JvmStatic
        fun instance(): IgniteServiceSdk = sdk ?: throw IllegalStateException("IgniteServiceSdk.init was not called")

        /**
         * Null before init, or while no service is bound.
         */
        internal fun boundService(): IIgniteService? = sdk?.requestContext?.service

        /**
         * Returns null unless both the id and the secret were saved.
         */
        internal fun storedCredentials(context: Context): Pair<String, String>? {
            val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val clientId = preferences.getString(KEY_CLIENT_ID, null) ?: return null
            val clientSecret = preferences.getString(KEY_CLIENT_SECRET, null) ?: return null
            return clientId to clientSecret
        }
    }
}
