/*
 * Converts an event JSON string into a map keyed by CalendarContract column and extra names, for
 * filling a calendar insert intent.
 */
package app.calendar

import android.provider.CalendarContract
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

/** Reads an MRAID calendar event ({description, location, summary, start, end}) into calendar intent extras. */
class CalendarEventController {
    fun parseEvent(data: String): Map<String, Any> {
        val json = JSONObject(data)
        val event = HashMap<String, Any>()
        // optString gives "" for a missing key, so absent or empty optional fields add no entry.
        // Note that description fills TITLE and summary fills DESCRIPTION.
        json.optString("description").takeIf { it.isNotEmpty() }?.let { event[CalendarContract.Events.TITLE] = it }
        json.optString("summary").takeIf { it.isNotEmpty() }?.let { event[CalendarContract.Events.DESCRIPTION] = it }
        json.optString("location").takeIf { it.isNotEmpty() }?.let { event[CalendarContract.Events.EVENT_LOCATION] = it }
        // start is required: getString throws JSONException when it is missing, and parse throws
        // ParseException when the text does not match. For example, 2025-06-01T10:00:00+0000 gives
        // 1748772000000.
        event[CalendarContract.EXTRA_EVENT_BEGIN_TIME] = time(json.getString("start"))
        json.optString("end").takeIf { it.isNotEmpty() }?.let { event[CalendarContract.EXTRA_EVENT_END_TIME] = time(it) }
        return event
    }

    /** Milliseconds of an ISO 8601 time such as 2025-06-01T10:00:00+0000. */
    private fun time(value: String): Long = requireNotNull(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(value)) {
        "Invalid date $value"
    }.time
}
