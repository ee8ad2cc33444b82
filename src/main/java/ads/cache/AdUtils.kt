package ads.cache

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Splits out a 16-character segment (characters 19 until 35 when long enough, otherwise the
 * last 16) and returns it together with the remaining text.
 */
internal fun splitKeyAndRest(original: String): Pair<String, String> {
    // Input shorter than 16 characters yields two empty strings.
    if (original.length < 16) {
        return Pair("", "")
    }

    // For 40 characters the segment is characters 19 to 34 and the rest is 24 characters; for 20
    // characters the segment is the last 16 and the rest is the first 4.
    return if (original.length >= 35) {
        val extracted = original.substring(19, 35)
        val modified = original.removeRange(19, 35)
        Pair(extracted, modified)
    } else {
        val extracted = original.takeLast(16)
        val modified = original.dropLast(16)
        Pair(extracted, modified)
    }
}

/**
 * Appends query parameters to a given URL using GET request format.
 */
internal fun appendQuery(
    baseUrl: String,
    params: Map<String, String>?,
): String {
    // A null or empty map returns baseUrl unchanged, with no "?" added.
    if (params.isNullOrEmpty()) return baseUrl

    // URLEncoder uses form encoding, so a space becomes "+".
    val query = params.entries.map { (key, value) ->
        "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
    }.joinToString("&")

    // A "?" is always added, so baseUrl must not already hold a query.
    return "$baseUrl?$query"
}

/**
 * Checks if the given date (in "dd-MM-yyyy" format) is within the specified number of days from the current date.
 *
 * @param days The number of days to check against.
 * @param input The date string in the format "dd-MM-yyyy".
 * @return true if the input date is within the specified number of days from now, false otherwise.
 *
 * Example:
 * isDateWithinDays(5, "15-01-2023") -> true (if the date is within 5 days from now)
 */
internal fun isDateWithinDays(
    days: Int,
    input: String,
): Boolean {
    // The date parses as UTC midnight, so with days = 5 a date exactly five days back is false and
    // four days back is true; future dates are also true.
    val dateFormat =
        SimpleDateFormat(
            "dd-MM-yyyy",
            Locale.getDefault(),
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }

    return try {
        // A malformed date throws and is reported, giving false.
        val dateFromString = dateFormat.parse(input)
        val currentDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val nDaysAgo =
            currentDate
                .apply {
                    add(
                        Calendar.DAY_OF_YEAR,
                        -days,
                    )
                }.time
        dateFromString != null && dateFromString.after(nDaysAgo)
    } catch (e: Throwable) {
        ErrorReporter.reportErrorWithDefaults(
            e.stackTraceToString(),
            "IS_DATE_WITHIN_N_DAYS_EXCEPTION",
        )
        false
    }
}

/**
 * Extracts the non-empty "parameter" credential of the Crackle adapter from a GAM response info JSON.
 */
@Suppress("ReturnCount")
public fun extractGamParameter(jsonString: String): String? {
    try {
        val root = JSONObject(jsonString)
        // A missing "Adapter Responses" array gives null.
        val adapterResponses = root.optJSONArray("Adapter Responses") ?: return null
        // Convert JSONArray to List<JSONObject>
        val jsonObjects = mutableListOf<JSONObject>()
        for (i in 0 until adapterResponses.length()) {
            adapterResponses.optJSONObject(i)?.let { jsonObjects.add(it) }
        }

        val crackleResponse =
            jsonObjects.firstOrNull {
                // Only the first entry whose source name is "Crackle" and whose credentials have
                // class_name "abc" is used.
                it.optString("Ad Source Name") == "Crackle" &&
                    it.optJSONObject("Credentials")?.optString("class_name") == "abc"
            } ?: return null

        val parameterValue =
            crackleResponse
                .optJSONObject("Credentials")
                ?.optString("parameter")
                .orEmpty()
        // An empty or missing parameter is returned as null.
        return parameterValue.ifEmpty { null }
    } catch (e: Throwable) {
        ErrorReporter.reportErrorWithDefaults(
            e.stackTraceToString(),
            "GET_PARAMS_VALUE_FROM_GAM_EXCEPTION",
        )
    }
    // Also reached after an exception has been reported.
    return null
}
