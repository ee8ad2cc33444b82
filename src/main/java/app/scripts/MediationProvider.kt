package app.scripts

/** The mediation that drives the SDK, as the host app set it. */
class MediationProvider {
    var mediator: String? = null
    var mediatorSdkVersion: String? = null
    var adapterVersion: String? = null
    var unityVersion: String? = null
}
