/*
 * Declares the calls the in-app browser screen makes on its view model. These are lifecycle
 * notices, navigation and share presses, permission answers and native objects, on top of image
 * capture and managed-component duties.
 */
package app.browser

import com.draratix.android.sdk.core.ImageCaptureInterface
import app.scripts.ManagedComponent
import imagecache.PermissionResult
import java.util.ArrayList

/** What the in-app browser screen tells its view model. */
interface SharedInterface : ImageCaptureInterface, ManagedComponent {
    fun getCurrentUrl(): String
    fun notifyBackPressed()
    /**
     * There are two permission answers. This one takes parsed results with an id, and
     * onPermissionResults takes raw strings with a request code.
     */
    fun sendPermissionResponse(permissionResults: ArrayList<PermissionResult>, permissionId: Int)
    fun sendNativeObject(nativeObject: Any)
    fun handleBrowserUrl(url: String)
    fun notifyClose()
    fun destroy()
    fun notifyBrowserReady()
    fun notifySharePressed()
    fun notifyNavigateBack()
    fun notifyNavigateForward()
    fun addNativeObject(nativeObject: Any)
    fun notifyReady()
    fun onPermissionResults(permissionResults: ArrayList<String>, requestCode: Int)
    fun getBaseAdId(): String
    fun prepare()
    fun onStart()
    fun onResume()
    fun onStop()
}
