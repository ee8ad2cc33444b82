/*
 * Passes the helper's settings store, which must already be set, to brightSdkController.
 */
package `in`.mellavo.admon.feature

internal suspend fun FeatureController.initializeBrightSdk(dataBaseHelper: DataBaseHelper) {
    brightSdkController.initialize(dataBaseHelper.primitiveSettings)
}
