package app.scripts

import app.placement.PlacementImpl
import com.draratix.android.sdk.core.DraraTixController

// 요청한 전면 광고(fullscreen ad)를 표시하도록 명령
class ShowFullscreenAdJob(private val controller: DraraTixController, private val placement: PlacementImpl) {

    // 전면 광고(Interstitial) 표시 Job
    // 지정된 placement에 광고를 표시하는 작업을 실행합니다.
    fun run() {
        // Evaluated as JavaScript; the placement id is passed as a single-quoted string literal.
        controller.module.jsEngine.evaluate("HYPRPresentationController.showFullscreenAd('${placement.id}');")
    }
}
