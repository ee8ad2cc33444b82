package request

import client.RequestContext
import log.IgniteLogger
import remote.IIgniteService

/**
 * Base of the SDK's requests: its log and the service that the request context holds.
 */
open class BaseRequest(
    val requestContext: RequestContext?,
    val logger: IgniteLogger?,
) {
    val service: IIgniteService? get() = requestContext?.service
}
