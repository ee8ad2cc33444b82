package co.mellavo.crux_sdk_android.configProvider

/**
 * The SDK's settings; g is set from ConfigProvider's global settings.
 */
class SDKConfig(var g: GlobalSettings?)
