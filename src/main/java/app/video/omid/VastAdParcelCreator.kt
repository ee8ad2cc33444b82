/*
 * Rebuilds a MediaFile from a Parcel by reading fields in a fixed order that must match the
 * writer's order. Missing strings become empty strings and a missing click tracking list becomes
 * empty, except for url, delivery and the map.
 */
package app.video.omid

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.cracklertbsdk.vast.MediaFile

class VastAdParcelCreator : Parcelable.Creator<MediaFile> {
    override fun createFromParcel(source: Parcel): MediaFile {
        val url = source.readString()
        val type = source.readString()
        val delivery = source.readString()
        val apiFramework = source.readString()
        val width = source.readString()
        val height = source.readString()
        val clickTracking = source.createStringArrayList()
        val wvEndCardIframe = source.readString()
        val endCardString = source.readString()
        // An int flag of 0 means no map. Otherwise a size follows, then that many key and
        // string-list pairs, kept in insertion order.
        val endCardHash = if (source.readInt() == 0) null
        else kotlin.run {
            val size = source.readInt()
            val keyArray = LinkedHashMap<String, MutableList<String>>(size)
            for (i in 0 until size) {
                keyArray[source.readString()] = source.createStringArrayList()
            }
            keyArray
        }
        return MediaFile(
            url, type ?: "",
            delivery, apiFramework ?: "", width ?: "", height ?: "",
            clickTracking ?: ArrayList(), wvEndCardIframe ?: "",
            endCardString ?: "", endCardHash
        )
    }

    override fun newArray(size: Int): Array<MediaFile?> {
        return arrayOfNulls(size)
    }
}
