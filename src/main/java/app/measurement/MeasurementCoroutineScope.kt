/*
 * Makes this object a CoroutineScope by passing through the coroutine context of the scope it is
 * given, so work launched on it runs there. It also carries an OM partner and a nullable JS ad
 * session slot. The HTTP client and dispatcher arguments are not kept.
 */
package app.measurement

import app.network.HttpClient
import com.iab.omid.library.jungroup.adsession.Partner
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

class MeasurementCoroutineScope(
    omPartner: Partner,
    networkController: HttpClient,
    coroutineScope: CoroutineScope,
    ioDispatcher: CoroutineDispatcher
) : CoroutineScope {

    val partner: Partner = omPartner
    var session: OpenMeasurementJsAdSession? = null

    val coroutineScope: CoroutineScope = coroutineScope

    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext
}
