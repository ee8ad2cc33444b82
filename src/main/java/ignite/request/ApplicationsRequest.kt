/*
 * Runs a getApplications call for the Ignite service as a callable object, so it can be passed
 * wherever a () -> Unit is expected. It builds one bundle from the request metadata and chains
 * three steps: a service call, a result handler that reports through the caller's callback, and a
 * second service call that reuses the same data with a false flag.
 */
package ignite.request

import chain.CallChain
import chain.RequestData
import chain.ResultHandler
import chain.ResultWrapper
import chain.ServiceCall
import callback.CallbackAdapter

class ApplicationsRequest(private val service: IgniteService, callParams: Params) : () -> Unit {
    private val params = callParams

    override fun invoke() {
       fetchApplications()
    }

    fun fetchApplications() {
        service.logger?.log("[Ignite Svc Cxn API] getApplications(" + params.callback + ")")
        // The same bundle is shared by both ServiceCall steps.
        val bundle = service.buildBundle(params.metadata)
        val fetchRequest = ServiceCall(
            service.apiClient,
            service.logger,
            service.session,
            RequestData(params.callback, bundle, params.action)
        )
        val processResult = ResultHandler(service.session, ResultWrapper(CallbackAdapter(params.callback)))
        val cacheResult = ServiceCall(
            service.apiClient,
            service.logger,
            service.session,
            RequestData(
                params.callback,
                bundle,
                params.action,
                false
            )
        )
        // Steps are added in the order fetch, process, second call.
        CallChain()
            .add(fetchRequest)
            .add(processResult)
            .add(cacheResult)
            .execute()
    }
}
