/*
 * Rebuilds a VastKeyValue from two strings read in order, either possibly null; newArray returns
 * an array of nulls.
 */
package app.video.omid

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.cracklertbsdk.vast.VastKeyValue

class VastKeyValueParcelCreator : Parcelable.Creator<VastKeyValue> {
    override fun createFromParcel(source: Parcel): VastKeyValue {
        return VastKeyValue(
            source.readString(), source.readString()
        )
    }

    override fun newArray(size: Int): Array<VastKeyValue?> {
        return arrayOfNulls(size)
    }
}
