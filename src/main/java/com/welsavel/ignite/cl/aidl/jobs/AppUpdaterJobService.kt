/*
 * Runs a scheduled auto-update check for the host app when the user has explicitly opted in and
 * the app was not installed from a store. onStartJob sets up the SDK with client credentials taken
 * from the job extras. It then starts the update work at once if the SDK is already connected, or
 * hands the job parameters to a connection callback otherwise. The update work runs on its own
 * thread. It POSTs the installed version code, device details and stored host metadata to the
 * update server, and asks the SDK to install when the server reports that the installed version is
 * not the latest.
 */
package com.welsavel.ignite.cl.aidl.jobs

import app.tracking.EventTracker
import app.updater.AppUpdateCallback
import app.updater.AppUpdateConnectionCallback
import app.updater.AppUpdateJobs.isInstalledFromStore

import app.service.ServiceLayerPreferences

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle

import androidx.core.content.pm.PackageInfoCompat

import com.welsavel.ignite.aidl.sdk.R
import com.welsavel.ignite.cl.aidl.IgniteServiceSdk
import com.google.firebase.perf.network.FirebasePerfUrlConnection

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import org.json.JSONException
import org.json.JSONObject

/**
 * Job service to check for auto updates for apk & perform background install if new versions available
 */
class AppUpdaterJobService : JobService() {
    /**
     * One callback instance per service object, passed to every install request this service
     * makes.
     */
    val installCallback: AppUpdateCallback = AppUpdateCallback(this)

    /**
     * Builds the host app metadata JSON from the stored preferences and adds the calling package name.
     */
    fun getHostAppMetadata(): JSONObject {
        val igniteServiceDefaultPreferences = ServiceLayerPreferences(applicationContext)
        val hostAppMetadataStr = igniteServiceDefaultPreferences.getAppUpdateMetadata()
        "Metadata String From Host App: $hostAppMetadataStr"
        // A null or malformed stored string falls back to an empty object, so the result always
        // carries at least callingPackageName.
        val hostAppMetadata: JSONObject = try {
            if (hostAppMetadataStr != null) {
                JSONObject(hostAppMetadataStr)
            } else {
                JSONObject()
            }
        } catch (e: JSONException) {
            JSONObject()
        }
        // This overwrites any callingPackageName already present in the stored metadata.
        hostAppMetadata.put("callingPackageName", applicationContext.packageName)
        return hostAppMetadata
    }

    /**
     * Asks the update server whether a newer version of this app is available.
     */
    fun isUpdateAvailable(): Boolean {
        // Kept nullable outside the try so the finally block disconnects only a connection that
        // was actually opened.
        var conn: HttpsURLConnection? = null
        val deviceInfo = JSONObject()
        deviceInfo.put("DeviceAPI", Build.VERSION.SDK_INT)
        deviceInfo.put("Density", Resources.getSystem().displayMetrics.density)
        deviceInfo.put("DeviceFirmware", Build.VERSION.INCREMENTAL)
        deviceInfo.put("DeviceManufacturer", Build.MANUFACTURER)
        deviceInfo.put("DeviceModel", Build.MODEL)
        deviceInfo.put("DeviceOS", Build.VERSION.RELEASE)

        val requestParam = JSONObject()
        requestParam.put("packageName", packageName)
        // API 33 and above need the PackageInfoFlags overload, and older levels use the int-flag
        // overload. getLongVersionCode merges the major and minor version codes into one long
        // value.
        val androidManifestVersionCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PackageInfoCompat.getLongVersionCode(
                    packageManager
                        .getPackageInfo(
                            packageName,
                            PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                        )
                )
            } else {
                PackageInfoCompat.getLongVersionCode(
                    packageManager
                        .getPackageInfo(packageName, PackageManager.GET_META_DATA)
                )
            }
        requestParam.put("versionCode", androidManifestVersionCode)
        requestParam.put("autoUpdate", true)
        requestParam.put("deviceFeatures", deviceInfo)
        requestParam.put("metadata", getHostAppMetadata())
        "Latest Version Request Body: $requestParam"
        val baseUrl: String = resources.getString(R.string.serviceApiApkFetchUrl)
        val url = URL(
            "$baseUrl/v2/apk/latest_version"
        )
        try {
            // A connection that is not HTTPS returns false straight away; conn then stays null and
            // nothing is disconnected.
            conn = FirebasePerfUrlConnection.instrument(url.openConnection()) as? HttpsURLConnection ?: return false
            conn.doInput = true
            conn.doOutput = true
            conn.requestMethod = "POST"
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Content-Type", "application/json")

            // The body must be fully written and the stream closed before responseCode is read,
            // because reading it sends the request.
            conn.outputStream.bufferedWriter(Charsets.UTF_8).use {
                it.write(requestParam.toString())
                it.flush()
            }
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val responseData =
                    conn.inputStream.bufferedReader(Charsets.UTF_8).use(
                        BufferedReader::readText
                    )
                "Host App Check Latest Version Response Data: $responseData"
                val responseObject = JSONObject(responseData)
                // "latest_version" true means no update, so the result is negated. A missing key
                // or non-JSON body throws, which the catch below absorbs.
                val latestVersion = responseObject.getBoolean("latest_version")

                return !latestVersion
            } else {
                // Any non-200 status is only described here and then falls through to return
                // false.
                val responseCode = conn.responseCode
                val responseMessage = conn.responseMessage
                "Host App Check Latest version Response Error: [$responseCode $responseMessage]"
            }
        } catch (e: Exception) {
            "Host App Check Latest Version Exception: ${e.localizedMessage}"
        } finally {
            if (conn != null) {
                conn.disconnect()
            }
        }
        // Every error path ends here, so failures never lead to an install.
        return false
    }

    /**
     * method to start the app update work
     */
    fun startUpdateWork(jobParameters: JobParameters?) {
        // JobService callbacks run on the main thread, where network I/O throws
        // NetworkOnMainThreadException.
        Thread { performAutoUpdate(this, jobParameters) }.start()
    }

    /**
     * Checks for a newer version and installs it when one is available.
     */
    private fun performAutoUpdate(context: AppUpdaterJobService, jobParameters: JobParameters?) {
        if (context.isUpdateAvailable()) {
            val hostAppMetadata = context.getHostAppMetadata()
            hostAppMetadata.put("isAutoUpdateInstall", true)
            val installExtras = Bundle()
            val paymentPartnersMap = HashMap<String, String>()
            // optString yields an empty string when "paymentPartner" is absent, so the map entry
            // always exists.
            val paymentPartner = hostAppMetadata.optString("paymentPartner")
            val callingPackageName = context.applicationContext.packageName
            paymentPartnersMap[callingPackageName] = paymentPartner
            // partnerMetadata carries the full metadata, including isAutoUpdateInstall=true. The
            // partner map is passed as a Serializable HashMap keyed by this package name.
            installExtras.putString("partnerMetadata", hostAppMetadata.toString())
            installExtras.putSerializable("application_payment_partner_name", paymentPartnersMap)
            IgniteServiceSdk.instance().install(context.packageName, context.installCallback, installExtras)
        }
        // Reached whether or not an update was found, right after install() returns, with
        // reschedule false.
        context.jobFinished(jobParameters, false)
    }

    override fun onStartJob(jobParameters: JobParameters?): Boolean {
        val preferences = applicationContext.getSharedPreferences(
            "SERVICE_LAYER_SHARED_PREF", Context.MODE_PRIVATE
        )
        // A missing key maps to null and is kept distinct from false. Only an explicitly stored
        // true lets the job continue.
        val optIn: Boolean? = if (preferences.contains("KEY_AUTO_UPDATE_OPT_IN")) {
            preferences.getBoolean("KEY_AUTO_UPDATE_OPT_IN", false)
        } else {
            null
        }
        if (optIn != true) {
            return false
        }
        if (isInstalledFromStore(applicationContext)) {
            return false
        }
        // Stays an empty string when the job has no extras or a key is absent.
        var applicationClientId: String = ""
        var applicationClientSecret: String = ""

        val extras: PersistableBundle? = jobParameters?.extras
        if (extras != null) {
            applicationClientId = extras.getString("KEY_APP_CLIENT_ID") ?: ""
            applicationClientSecret = extras.getString("KEY_APP_CLIENT_SECRET") ?: ""
        }
        IgniteServiceSdk.init(applicationContext, applicationClientId, applicationClientSecret)
        // When not yet connected, jobParameters go to the connection callback so the job can still
        // be finished from there.
        if (IgniteServiceSdk.instance().isConnected) {
            EventTracker.track(applicationContext, 110009, null)
            startUpdateWork(jobParameters)
        } else {
            IgniteServiceSdk.instance().connect(AppUpdateConnectionCallback(this, jobParameters))
        }

        // Returning true keeps the job alive until jobFinished is called from the worker thread.
        return true
    }

    /**
     * Returning false means a job stopped by the system is not rescheduled, and the running worker
     * thread is not interrupted here.
     */
    override fun onStopJob(jobParameters: JobParameters?): Boolean {
        return false
    }
}
