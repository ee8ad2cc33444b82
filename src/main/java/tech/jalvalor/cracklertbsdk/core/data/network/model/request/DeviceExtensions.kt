/*
 * Carries the device signals of a bid request as a mutable object with 59 properties: 15 non-null
 * numbers, Booleans and one String, then 44 nullable Strings. The properties are filled in place
 * before a request is encoded. Decoding goes through the mask constructor: because 59 elements
 * exceed the 32 bits of one Int, seen0 holds elements 0 to 31 and seen1 holds elements 32 to 58.
 * Encoding goes through write$Self in declaration order. The declaration order, the mask bits, the
 * write$Self argument list and the serializer's element indexes all have to stay aligned.
 */
package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import ads.cache.writeElements
import app.device.serialization.DeviceExtensionsSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * The device signals sent with each bid request (`de` of the device): storage, battery, display,
 * network and system settings, and the session's impression depth and click rate. On the wire the
 * names are those of DeviceExtensionsSerializer.
 */
@Serializable(with = DeviceExtensionsSerializer::class)
class DeviceExtensions(
    var totalInternalMemory: Int = 0,
    var availableInternalMemory: Int = 0,
    var batteryLevel: Int = 0,
    var batterySaver: Boolean = false,
    var darkMode: Boolean = false,
    var timeZone: String = "",
    var isVPN: Boolean = false,
    var isSDCardAvl: Boolean = false,
    var bluetoothOn: Boolean = false,
    var wired: Boolean = false,
    var memoryThreshold: Int = 0,
    var lowMemory: Boolean = false,
    var debug: Boolean = false,
    var impressionDepth: Int = 0,
    var adCTR: Float = 0f,
    var airplaneMode: String? = null,
    var alwaysFinishActivities: String? = null,
    var appIdleConstants: String? = null,
    var appStandbyEnabled: String? = null,
    var batteryStatsConstants: String? = null,
    var dataRoaming1: String? = null,
    var dataRoaming: String? = null,
    var defaultRestrictBackgroundData: String? = null,
    var forceAllowOnExternal: String? = null,
    var forceResizableActivities: String? = null,
    var headsUpNotificationsEnabled: String? = null,
    var lowPower: String? = null,
    var mobileDataAlwaysOn: String? = null,
    var ringerMode: String? = null,
    var musicInWhiteList: String? = null,
    var needTracking: String? = null,
    var nightDisplayForcedAutoModeAvailable: String? = null,
    var packageVerifierEnable: String? = null,
    var passportAdStatus: String? = null,
    var personalizedAdEnabled: String? = null,
    var preferredNetworkMode: String? = null,
    var setInstallLocation: String? = null,
    var stayOnWhilePluggedIn: String? = null,
    var sysUidCpuPower: String? = null,
    var userAggregate: String? = null,
    var wifiOn: String? = null,
    var zenMode: String? = null,
    var zramEnabled: String? = null,
    var accelerometerRotation: String? = null,
    var contrastAlpha: String? = null,
    var darkModeEnable: String? = null,
    var deviceLevelList: String? = null,
    var dimScreen: String? = null,
    var displayColorMode: String? = null,
    var fontScale: String? = null,
    var smallWindow: String? = null,
    var screenAutoBrightnessAdj: String? = null,
    var screenBrightness: String? = null,
    var screenBrightnessMode: String? = null,
    var screenGameMode: String? = null,
    var screenOffTimeout: String? = null,
    var systemLocales: String? = null,
    var userRotation: String? = null,
    var volumeMusic: String? = null,
) {
    /** Called by DeviceExtensionsSerializer: element i is kept when its bit is set in the masks, else it keeps its default. */
    constructor(seen0: Int, seen1: Int, totalInternalMemory: Int?, availableInternalMemory: Int?, batteryLevel: Int?, batterySaver: Boolean?, darkMode: Boolean?, timeZone: String?, isVPN: Boolean?, isSDCardAvl: Boolean?, bluetoothOn: Boolean?, wired: Boolean?, memoryThreshold: Int?, lowMemory: Boolean?, debug: Boolean?, impressionDepth: Int?, adCTR: Float?, airplaneMode: String?, alwaysFinishActivities: String?, appIdleConstants: String?, appStandbyEnabled: String?, batteryStatsConstants: String?, dataRoaming1: String?, dataRoaming: String?, defaultRestrictBackgroundData: String?, forceAllowOnExternal: String?, forceResizableActivities: String?, headsUpNotificationsEnabled: String?, lowPower: String?, mobileDataAlwaysOn: String?, ringerMode: String?, musicInWhiteList: String?, needTracking: String?, nightDisplayForcedAutoModeAvailable: String?, packageVerifierEnable: String?, passportAdStatus: String?, personalizedAdEnabled: String?, preferredNetworkMode: String?, setInstallLocation: String?, stayOnWhilePluggedIn: String?, sysUidCpuPower: String?, userAggregate: String?, wifiOn: String?, zenMode: String?, zramEnabled: String?, accelerometerRotation: String?, contrastAlpha: String?, darkModeEnable: String?, deviceLevelList: String?, dimScreen: String?, displayColorMode: String?, fontScale: String?, smallWindow: String?, screenAutoBrightnessAdj: String?, screenBrightness: String?, screenBrightnessMode: String?, screenGameMode: String?, screenOffTimeout: String?, systemLocales: String?, userRotation: String?, volumeMusic: String?, marker: Any?) : this() {
        // Element i of seen0 is bit i, counted in declaration order. For example, seen0 = 0b101
        // sets only totalInternalMemory and batteryLevel. Each field whose bit is clear keeps the
        // default from this().
        if (seen0 and (1 shl 0) != 0) this.totalInternalMemory = totalInternalMemory!!
        if (seen0 and (1 shl 1) != 0) this.availableInternalMemory = availableInternalMemory!!
        // Non-null fields use `!!`, so a set bit with a null argument throws NullPointerException
        // instead of storing a default.
        if (seen0 and (1 shl 2) != 0) this.batteryLevel = batteryLevel!!
        if (seen0 and (1 shl 3) != 0) this.batterySaver = batterySaver!!
        if (seen0 and (1 shl 4) != 0) this.darkMode = darkMode!!
        // timeZone is the only String among the non-null elements, so a set bit requires a real
        // value here.
        if (seen0 and (1 shl 5) != 0) this.timeZone = timeZone!!
        if (seen0 and (1 shl 6) != 0) this.isVPN = isVPN!!
        if (seen0 and (1 shl 7) != 0) this.isSDCardAvl = isSDCardAvl!!
        if (seen0 and (1 shl 8) != 0) this.bluetoothOn = bluetoothOn!!
        if (seen0 and (1 shl 9) != 0) this.wired = wired!!
        if (seen0 and (1 shl 10) != 0) this.memoryThreshold = memoryThreshold!!
        if (seen0 and (1 shl 11) != 0) this.lowMemory = lowMemory!!
        if (seen0 and (1 shl 12) != 0) this.debug = debug!!
        if (seen0 and (1 shl 13) != 0) this.impressionDepth = impressionDepth!!
        // adCTR at bit 14 is the last non-null element. From bit 15 on, values are assigned
        // without `!!`, so a set bit with null simply stores null, the same as the default.
        if (seen0 and (1 shl 14) != 0) this.adCTR = adCTR!!
        // airplaneMode is element 15, the first of the nullable String signals.
        if (seen0 and (1 shl 15) != 0) this.airplaneMode = airplaneMode
        if (seen0 and (1 shl 16) != 0) this.alwaysFinishActivities = alwaysFinishActivities
        if (seen0 and (1 shl 17) != 0) this.appIdleConstants = appIdleConstants
        if (seen0 and (1 shl 18) != 0) this.appStandbyEnabled = appStandbyEnabled
        if (seen0 and (1 shl 19) != 0) this.batteryStatsConstants = batteryStatsConstants
        // dataRoaming1 (bit 20) and dataRoaming (bit 21) are separate elements, each with its own
        // bit.
        if (seen0 and (1 shl 20) != 0) this.dataRoaming1 = dataRoaming1
        if (seen0 and (1 shl 21) != 0) this.dataRoaming = dataRoaming
        if (seen0 and (1 shl 22) != 0) this.defaultRestrictBackgroundData = defaultRestrictBackgroundData
        if (seen0 and (1 shl 23) != 0) this.forceAllowOnExternal = forceAllowOnExternal
        if (seen0 and (1 shl 24) != 0) this.forceResizableActivities = forceResizableActivities
        if (seen0 and (1 shl 25) != 0) this.headsUpNotificationsEnabled = headsUpNotificationsEnabled
        if (seen0 and (1 shl 26) != 0) this.lowPower = lowPower
        if (seen0 and (1 shl 27) != 0) this.mobileDataAlwaysOn = mobileDataAlwaysOn
        if (seen0 and (1 shl 28) != 0) this.ringerMode = ringerMode
        if (seen0 and (1 shl 29) != 0) this.musicInWhiteList = musicInWhiteList
        if (seen0 and (1 shl 30) != 0) this.needTracking = needTracking
        // Bit 31 is the sign bit: 1 shl 31 is -2147483648. The test compares against zero rather
        // than checking for a positive value, so it still works.
        if (seen0 and (1 shl 31) != 0) this.nightDisplayForcedAutoModeAvailable = nightDisplayForcedAutoModeAvailable
        // seen1 starts at element 32, so an element's index is 32 plus its bit.
        // packageVerifierEnable is element 32, and seen1 = 1 shl 26 selects volumeMusic, element
        // 58.
        if (seen1 and (1 shl 0) != 0) this.packageVerifierEnable = packageVerifierEnable
        if (seen1 and (1 shl 1) != 0) this.passportAdStatus = passportAdStatus
        if (seen1 and (1 shl 2) != 0) this.personalizedAdEnabled = personalizedAdEnabled
        if (seen1 and (1 shl 3) != 0) this.preferredNetworkMode = preferredNetworkMode
        if (seen1 and (1 shl 4) != 0) this.setInstallLocation = setInstallLocation
        if (seen1 and (1 shl 5) != 0) this.stayOnWhilePluggedIn = stayOnWhilePluggedIn
        if (seen1 and (1 shl 6) != 0) this.sysUidCpuPower = sysUidCpuPower
        if (seen1 and (1 shl 7) != 0) this.userAggregate = userAggregate
        // wifiOn is a nullable String here, not a Boolean like bluetoothOn in seen0, so null and
        // absent read the same.
        if (seen1 and (1 shl 8) != 0) this.wifiOn = wifiOn
        if (seen1 and (1 shl 9) != 0) this.zenMode = zenMode
        if (seen1 and (1 shl 10) != 0) this.zramEnabled = zramEnabled
        if (seen1 and (1 shl 11) != 0) this.accelerometerRotation = accelerometerRotation
        if (seen1 and (1 shl 12) != 0) this.contrastAlpha = contrastAlpha
        if (seen1 and (1 shl 13) != 0) this.darkModeEnable = darkModeEnable
        if (seen1 and (1 shl 14) != 0) this.deviceLevelList = deviceLevelList
        if (seen1 and (1 shl 15) != 0) this.dimScreen = dimScreen
        if (seen1 and (1 shl 16) != 0) this.displayColorMode = displayColorMode
        if (seen1 and (1 shl 17) != 0) this.fontScale = fontScale
        if (seen1 and (1 shl 18) != 0) this.smallWindow = smallWindow
        if (seen1 and (1 shl 19) != 0) this.screenAutoBrightnessAdj = screenAutoBrightnessAdj
        if (seen1 and (1 shl 20) != 0) this.screenBrightness = screenBrightness
        if (seen1 and (1 shl 21) != 0) this.screenBrightnessMode = screenBrightnessMode
        if (seen1 and (1 shl 22) != 0) this.screenGameMode = screenGameMode
        if (seen1 and (1 shl 23) != 0) this.screenOffTimeout = screenOffTimeout
        if (seen1 and (1 shl 24) != 0) this.systemLocales = systemLocales
        if (seen1 and (1 shl 25) != 0) this.userRotation = userRotation
        // Bit 26 is the last one used, and bits 27 to 31 of seen1 are free. A new property takes
        // seen1 bit 27 and element 59, and needs the same position in write$Self and in the
        // serializer.
        if (seen1 and (1 shl 26) != 0) this.volumeMusic = volumeMusic
    }

    // write$Self passes all 59 values to writeElements in declaration order, matched with
    // childSerializers(). Moving an argument would encode a value under another element's name.
    companion object {
        /**
         * This makes write$Self a static method of DeviceExtensions as well as of its companion.
         */
        @JvmStatic
        fun `write$Self`(self: DeviceExtensions, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, DeviceExtensionsSerializer.childSerializers(), self.totalInternalMemory, self.availableInternalMemory, self.batteryLevel, self.batterySaver, self.darkMode, self.timeZone, self.isVPN, self.isSDCardAvl, self.bluetoothOn, self.wired, self.memoryThreshold, self.lowMemory, self.debug, self.impressionDepth, self.adCTR, self.airplaneMode, self.alwaysFinishActivities, self.appIdleConstants, self.appStandbyEnabled, self.batteryStatsConstants, self.dataRoaming1, self.dataRoaming, self.defaultRestrictBackgroundData, self.forceAllowOnExternal, self.forceResizableActivities, self.headsUpNotificationsEnabled, self.lowPower, self.mobileDataAlwaysOn, self.ringerMode, self.musicInWhiteList, self.needTracking, self.nightDisplayForcedAutoModeAvailable, self.packageVerifierEnable, self.passportAdStatus, self.personalizedAdEnabled, self.preferredNetworkMode, self.setInstallLocation, self.stayOnWhilePluggedIn, self.sysUidCpuPower, self.userAggregate, self.wifiOn, self.zenMode, self.zramEnabled, self.accelerometerRotation, self.contrastAlpha, self.darkModeEnable, self.deviceLevelList, self.dimScreen, self.displayColorMode, self.fontScale, self.smallWindow, self.screenAutoBrightnessAdj, self.screenBrightness, self.screenBrightnessMode, self.screenGameMode, self.screenOffTimeout, self.systemLocales, self.userRotation, self.volumeMusic)
    }
}
