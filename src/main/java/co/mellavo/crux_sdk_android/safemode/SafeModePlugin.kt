/*
 * Offers two recovery actions to a SafeModeCallback receiver: asking the Play in-app update API
 * whether a newer build exists, and relaunching the app from its launcher entry point.
 * checkForUpdates answers asynchronously through Task listeners, and it reports a thrown exception
 * or a failed Task as no update. restartApp tells the receiver to pause, then two seconds later on
 * the main thread starts a fresh task and ends the process. Callbacks must be set beforehand, or
 * the results are skipped.
 */
package co.mellavo.crux_sdk_android.safemode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import co.mellavo.crux_sdk_android.utils.UtilLogger
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability
import com.safedk.android.utils.Logger

class SafeModePlugin {

    private var callbacks: SafeModeCallback? = null

    companion object {
        private var Log: UtilLogger = UtilLogger()

        // Logs the call, then starts the activity unless the intent is null.
        @JvmStatic
        fun logAndStartActivity(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }

    fun initialiseCallbacks(cbs: SafeModeCallback){
        callbacks = cbs
    }

    fun checkForUpdates(context: Context) {
        try {

            val appUpdateManager = AppUpdateManagerFactory.create(context)

            val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.appUpdateInfo

            // Reports whether a newer version of the app is available.
            appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
                callbacks?.let { cb ->
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        cb.onUpdateAvailable()
                    } else {
                        cb.onNoUpdateAvailable()
                    }
                }
            }.addOnFailureListener {
                callbacks?.let { cb ->
                    cb.onNoUpdateAvailable()
                }
            }
        } catch (e: Exception) {
            callbacks?.let { cb ->
                cb.onNoUpdateAvailable()
            }
            Log.debug(
                "crux",
                "Crux Update check flow in catch: $e"
            )
        }
    }

    fun restartApp(context: Context, act: Activity){
        try {
            val packageManager = context.packageManager
            // The launch intent can be null when the package has no launcher activity, and then
            // nothing happens, not even onTriggerPause.
            val intent = packageManager.getLaunchIntentForPackage(context.packageName)
            intent?.let { i ->
                callbacks?.let { cb ->
                    cb.onTriggerPause()
                }
                val handler = Handler(Looper.getMainLooper())
                // The 2000 ms delay gives the receiver time to act on onTriggerPause before the
                // process exits.
                handler.postDelayed({
                    logAndStartActivity(context,
                        Intent.makeRestartActivityTask(i.component))
                    // Ending the VM right after starting the activity means the relaunch comes up
                    // in a fresh process.
                    Runtime.getRuntime().exit(2)
                }, 2000L)
            }
        } catch (e: Exception){
            Log.debug("crux", "Crux RestartApp flow in catch:$e")
            e.printStackTrace()
        }
    }

}
