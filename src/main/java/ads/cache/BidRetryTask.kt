/*
 * Checks a bid condition once. On success it reports the attempt number and runs the success
 * action. Otherwise it runs the failure action and starts a repeating task that keeps checking the
 * condition and passes the outcome to ConditionalAction.
 */
package ads.cache

import java.util.concurrent.TimeUnit
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.core.TaskExecutor

class BidRetryTask(val tag: String, val attempt: Int, val condition: () -> Boolean, val onSuccess: (Int) -> Unit, val onSuccessAction: () -> Unit, val onFailureAction: () -> Unit, val onTimeout: () -> Unit) : (Int) -> Unit
{
    override fun invoke(p1: Int)
    {
        try
        {
            if (condition.invoke())
            {
                onSuccess.invoke(attempt)
                onSuccessAction.invoke()
            }
            else
            {
                onFailureAction.invoke()
                TaskExecutor.runRepeatingTaskUntil(0, 18, TimeUnit.SECONDS, 10, BooleanSupplierAdapter(condition), NoOpIntListener, ConditionalAction(condition, onSuccess, attempt, onTimeout))
            }

        }
        catch (e: Throwable)
        {
            // Anything thrown by the callbacks or the scheduling is reported under the tag instead
            // of reaching the caller.
            CrackleAdManager.reportSspException(e.stackTraceToString(), tag)
        }
    }
}
