/*
 * Gathers device, locale, network and advertising-ID details once and stores them as
 * BidState.device, which generateBidRequest then reuses and updates. Lookups that can fail fall
 * back to null, empty strings or false, so a missing ad ID or telephony service only blanks those
 * fields. BidState.deviceExtensions must be assigned before this runs, and onComplete runs only
 * after the device has been stored.
 */
package bidding

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import device.info.getNetworkType
import device.info.hashString
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Device
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Geo
import session.AdSessionStore

suspend fun collectDeviceInfo(
    context: Context,
    onComplete: Runnable
) {
    // Null when the advertising ID is unavailable; lmt then becomes 0 and ifa becomes empty.
    val advertisingIdInfo = runCatching { AdvertisingIdClient.getAdvertisingIdInfo(context) }.getOrNull()
    val telephonyManager = runCatching { context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager }.getOrNull()
    // Converts the network's two-letter country code to three letters, for example "us" to "USA".
    // It falls back to the default locale's country when the code is empty, and to "" when the
    // conversion throws.
    val countryCode = runCatching { telephonyManager?.networkCountryIso.orEmpty().run { if (isEmpty()) Locale.getDefault().isO3Country else Locale("", this).isO3Country } }.getOrDefault("")
    // The default user agent is read on the main thread. When that fails or returns empty, the
    // http.agent system property is used.
    val userAgent = withContext(Dispatchers.Main) {
        runCatching {
            WebSettings.getDefaultUserAgent(context).ifEmpty { System.getProperty("http.agent").orEmpty() }
        }.getOrElse { System.getProperty("http.agent").orEmpty() }
    }
    val dm = context.resources.displayMetrics

    val androidId = runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty() }.getOrDefault("")
    // The offset in milliseconds is divided down to minutes, for example UTC+5:30 gives 19800000 /
    // 60000 = 330.
    val offset = TimeZone.getDefault().getOffset(Calendar.getInstance(TimeZone.getDefault()).time.time) / 60000

    val deviceLmt = if (advertisingIdInfo?.isLimitAdTrackingEnabled == true) 1 else 0
    val isTv = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    val isTvMode = runCatching {
        (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }.getOrDefault(false)
    val screenSize = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
    // TV checks come first, so a large-screen TV gets 3. Large and extra-large screens get 5, and
    // all others get 4.
    val devicetype = when {
        isTvMode || isTv -> 3
        screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE -> 5
        else -> 4
    }

    BidState.device = Device(
        geo = Geo(country = countryCode, utcOffset = offset),
        lmt = deviceLmt,
        dnt = 0,
        ua = userAgent,
        devicetype = devicetype,
        make = Build.BRAND.orEmpty(),
        model = Build.MODEL.orEmpty(),
        os = "Android",
        osv = Build.VERSION.RELEASE.orEmpty(),
        hwv = Build.HARDWARE.orEmpty(),
        h = dm.heightPixels,
        w = dm.widthPixels,
        ppi = dm.densityDpi,
        pxratio = dm.density,
        js = 1,
        language = Locale.getDefault().language.orEmpty(),
        carrier = telephonyManager?.networkOperatorName.orEmpty(),
        mccmnc = "${context.resources.configuration.mcc}-${context.resources.configuration.mnc}",
        connectionType = context.getNetworkType(),
        ifa = advertisingIdInfo?.id.orEmpty(),
        sha1 = context.hashString(androidId, "SHA-1"),
        md5 = context.hashString(androidId, "MD5"),
        de = BidState.deviceExtensions,
        crackleId = AdSessionStore.crackleId.get()
    )
    // Any exception thrown earlier in this function skips this callback.
    onComplete.run()
}
