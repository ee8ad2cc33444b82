package ve

import android.net.Uri
import android.view.View

/**
 * The assets of a native ad (OpenRTB native markup): texts, image and media, the click link and
 * its trackers, the event trackers by event and method, and the view its media shows in.
 */
class NativeAdData {
    var title: String? = null
    var body: String? = null
    var cta: String? = null
    var rating: Double? = null
    var sponsor: String? = null
    var imageUri: Uri? = null
    var mediaUri: Uri? = null
    var link: String? = null
    var privacy: String = ""
    var clickTrackers: MutableList<String>? = null
    var eventTrackers: Map<Int, Map<Int, List<String>>>? = null
    var mediaView: View? = null
}
