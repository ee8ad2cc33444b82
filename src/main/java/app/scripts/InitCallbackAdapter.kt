package app.scripts

import com.draratix.android.sdk.core.DraraTixIf
import com.draratix.android.sdk.core.InitResult

/**
 * A wrapper which implements the [DraraTixIf.DraraTixInitializationListener] by calling a callback.
 *
 * @param callback the callback to call.
 */
// DraraTixInitializationListener의 복잡한 인터페이스 방식을 단순한 람다 함수(콜백)로 변환해 주는 역할
internal class InitCallbackAdapter(
    private val callback: (InitResult) -> Unit
) : DraraTixIf.DraraTixInitializationListener {

    /**
     * Invokes the [callback].
     *
     * @param result the initialization outcome
     */
    // 초기화 결과(result)가 나오면 저장된 콜백을 실행하고 결과를 전달
    override fun onInitialized(result: InitResult) {
        // The callback runs synchronously on whichever thread calls onInitialized, once per call,
        // with no deduplication.
        callback(result)
    }
}
