package client

import android.content.Context
import remote.IIgniteService

/**
 * What the requests of one SDK instance share: the app's context and the bound service, null
 * while unbound.
 */
class RequestContext(val context: Context) {
    @Volatile
    var service: IIgniteService? = null
}
