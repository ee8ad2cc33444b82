/*
 * Mutable pair of gid and cli strings that ConfigProvider hands to SDKConfig.
 */
package co.mellavo.crux_sdk_android.configProvider

data class GlobalSettings(var gid:String, var cli:String) {

}
