package chain

import android.os.Bundle
import com.welsavel.ignite.cl.aidl.client.models.Application
import com.welsavel.ignite.cl.aidl.client.models.Session
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import org.json.JSONArray
import remote.IIgniteService

/**
 * Turns the service's answer into the list of applications, or an error (also when the session
 * has expired), and hands it on; the answer goes on unchanged to the next step.
 */
class ResultHandler(
    private val session: Session?,
    private val result: ResultWrapper,
) : (Bundle?) -> Bundle? {
    override fun invoke(answer: Bundle?): Bundle? {
        when {
            answer == null -> result.error(Error(Error.NOT_CONNECTED, "No answer"))
            answer.containsKey(IIgniteService.KEY_ERROR_CODE) -> result.error(
                Error(answer.getInt(IIgniteService.KEY_ERROR_CODE), answer.getString(IIgniteService.KEY_ERROR_MESSAGE))
            )
            session != null && session.isExpired -> result.error(Error(Error.SESSION_EXPIRED, "Session expired"))
            else -> result.success(parse(answer.getString(IIgniteService.KEY_APPLICATIONS) ?: "[]"))
        }
        return answer
    }

    private fun parse(json: String): List<Application> {
        val array = JSONArray(json)
        return (0 until array.length()).map {
            val app = array.getJSONObject(it)
            Application(app.getString("packageName"), app.optString("title").ifEmpty { null })
        }
    }
}
