/*
 * A suspending wrapper that forwards the ad unit names to the controller's initializer scheduling.
 */
package `in`.mellavo.admon.feature.caching

internal suspend fun runScheduleAdUnitInitializer(
    controller: FullScreenAdsCachingController,
    adUnitNames: List<String>
) {
    controller.scheduleAdUnitInitializer(adUnitNames)
}
