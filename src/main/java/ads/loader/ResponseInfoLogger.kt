/*
 * Sends the text form of a ResponseInfo, with a context, to the given CrackleAdManager's b method.
 * log only delegates to logResponseInfo, so both calls behave the same.
 */
package ads.loader

import android.content.Context
import com.google.android.gms.ads.ResponseInfo
import tech.jalvalor.core_sdk.core.CrackleAdManager

object ResponseInfoLogger {
    fun log(responseInfo: ResponseInfo, tag: String, ref: CrackleAdManager, context: Context) =
        logResponseInfo(responseInfo, tag, ref, context)

    fun logResponseInfo(
        responseInfo: ResponseInfo,
        tag: String,
        ref: CrackleAdManager,
        context: Context
    ) {
        ref.b(context, responseInfo.toString())
    }
}
