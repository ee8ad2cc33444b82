/*
 * Carries out browser-requested actions against an Android context: opening URLs in other apps,
 * toasts, image caching, calendar inserts, share sheets, the in-app browser activity and custom
 * tabs. Every action needs a context and does nothing while it is null. The banner listener is
 * told when the user leaves the app, when the overlay opens and when it closes. When
 * singlePresentation is true, overlayPresented blocks a second browser or custom tab until
 * resetPresented or the presenter's close clears it.
 */
package app.browser

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import com.draratix.android.sdk.banner.BannerNotifier
import com.draratix.android.sdk.overlay.DraraTixBrowserActivity
import com.draratix.android.sdk.utility.DraraTixLog
import com.safedk.android.utils.Logger
import app.scripts.SdkSingleton
import app.presenter.ViewPresenterFactory
import imagecache.ImageCacheJob
import imagecache.UrlLauncher
import app.calendar.CalendarEventController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OverlayAdapter(
    private var context: Context? = null,
    private val singlePresentation: Boolean = false
) : ActivityController {

    /**
     * Set to true only after the browser activity or a custom tab has launched without throwing.
     */
    var overlayPresented = false

    @JvmField
    var bannerListener: BannerNotifier? = null
    private val calendarEventController = CalendarEventController()
    override fun storePicture(url: String) {
    }
    override fun openOutsideApplication(url: String) {
        context?.let {
            val success = UrlLauncher.open(it, url)
            // The banner is notified only when the launcher reports success.
            if (success) {
                bannerListener?.notifyLeftApplication()
            }
        }
    }
    override fun showToast(messageResId: Int) {
        context?.let { ctx ->
            Toast.makeText(ctx, ctx.getString(messageResId), Toast.LENGTH_SHORT).show()
        }
    }
    override fun draraTixBrowserClosed() {
        bannerListener?.notifyClosed()
    }
    /**
     * The cache job runs on the IO dispatcher; it is skipped when there is no context or no
     * picture store.
     */
    override suspend fun processUrl(url: String) {
        context?.let { ctx ->
            val cacheStore = SdkSingleton.controller?.module?.storePictureManager
            cacheStore?.let {
                withContext(Dispatchers.IO) { ImageCacheJob(ctx, cacheStore, url).run() }
            }
        }
    }
    override fun createCalendarEvent(data: String) {
        context?.let { ctx ->
            try {
                val eventParams = calendarEventController.parseEvent(data)
                val calendarIntent = Intent(Intent.ACTION_INSERT)
                    .setType("vnd.android.cursor.item/event")
                // Long and Int values stay typed; any other value is cast to String, and a failing
                // cast lands in the generic catch below.
                for (param in eventParams.keys) {
                    when (val value = eventParams[param]) {
                        is Long -> calendarIntent.putExtra(param, value)
                        is Int -> calendarIntent.putExtra(param, value)
                        else -> calendarIntent.putExtra(param, value as String)
                    }
                }
                // NEW_TASK lets the insert start even when the context is not an activity.
                calendarIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivitySafely(ctx, calendarIntent)
            } catch (e: ActivityNotFoundException) {
                DraraTixLog.d("CalendarEventController", "Calendar app not installed.")
                return
            } catch (e: IllegalArgumentException) {
                DraraTixLog.d("CalendarEventController", "Invalid params for calendar event.")
                return
            } catch (e: Exception) {
                DraraTixLog.d("CalendarEventController", "Error creating calendar event.")
                return
            }
            // Reached only when no exception was caught, since each catch returns.
            bannerListener?.notifyLeftApplication()
        }
    }
    override fun resetPresented() {
        overlayPresented = false
    }
    override fun openShareSheet(data: String) {
        context?.let { ctx ->
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_TEXT, data)
            shareIntent.type = "text/plain"
            // The chooser has no title, and the banner is notified right after the start call.
            startActivitySafely(ctx, Intent.createChooser(shareIntent, null))
            bannerListener?.notifyLeftApplication()
        }
    }
    fun launchCustomTabSafely(tabsIntent: CustomTabsIntent, context: Context, uri: Uri?) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V")
        if (uri == null) return
        tabsIntent.launchUrl(context, uri)
    }
    override fun showDraraTixBrowser(viewModelIdentifier: String) {
        context?.let { ctx ->
            val factory = SdkSingleton.controller?.module?.presenterFactory ?: return
            if (singlePresentation && overlayPresented) {
                DraraTixLog.d("DraraTixOverlayAdapter", "DraraTix Overlay already presented.")
                return
            }
            val viewFactory = factory as ViewPresenterFactory
            // A cached presenter is taken out of the cache; a new one is cached instead
            val presenter = viewFactory.presenters[viewModelIdentifier]?.let {
                viewFactory.presenters.remove(viewModelIdentifier)
                it
            } ?: BrowserPresenter(null, viewModelIdentifier, viewFactory.jsEngine, viewFactory.scope).also {
                viewFactory.presenters[viewModelIdentifier] = it
            }
            // The ad id is read before the context and listener are attached, then sent to the
            // activity as the "baseAdId" extra.
            val baseAdId = presenter.getBaseAdId()
            presenter.context = ctx
            presenter.adapterListener = AdapterListener(this)
            presenter.prepare()
            val activityIntent = Intent(ctx, DraraTixBrowserActivity::class.java).apply {
                putExtra("baseAdId", baseAdId)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                startActivitySafely(ctx, activityIntent)
                presenter.adapterListener?.let { listener ->
                    listener.overlayAdapter.bannerListener?.let {
                        it.bannerView.getListener()?.onAdOpened(it.bannerView)
                    }
                    // The presented flag is set only after the start call returns, so a failed
                    // launch leaves it false.
                    listener.overlayAdapter.overlayPresented = true
                }
            } catch (e: Exception) {
                DraraTixLog.d("DraraTixOverlayAdapter", "Could not launch activity")
            }
        }
    }
    fun startActivitySafely(context: Context, intent: Intent?) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
        if (intent == null) return
        context.startActivity(intent)
    }

    override fun showPlatformBrowser(url: String) {
        context?.let { ctx ->
            if (singlePresentation && overlayPresented) {
                DraraTixLog.d("DraraTixOverlayAdapter", "DraraTix Overlay already presented.")
                return
            }
            val tabsIntent = CustomTabsIntent.Builder().build()
            try {
                // An Application context has no task of its own, so the custom tab needs NEW_TASK
                // to start.
                if (ctx is Application) {
                    tabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                launchCustomTabSafely(tabsIntent, ctx, Uri.parse(url))
                bannerListener?.notifyLeftApplication()
                overlayPresented = true
            } catch (e: ActivityNotFoundException) {
                DraraTixLog.d("DraraTixOverlayAdapter", "Could not find custom tab activity: ${e.localizedMessage}")
            } catch (e: Exception) {
                DraraTixLog.d("DraraTixOverlayAdapter", "Could not launch custom tab: ${e.localizedMessage}")
            }
        }
    }
}
