/*
 * Collects helpers the mediation code shares: time arithmetic in whole seconds built from the
 * platform's millisecond clock and local offset, lookups between ad unit name codes, ad type
 * numbers, mediation source numbers and tracking strings, string cleaning and threshold parsing,
 * and conversions between Kotlin collections and kotlinx JSON trees. The time, platform and
 * environment helpers read AdmonMediation.instance, so that instance must exist before they are
 * called. The numeric codes have to stay in step across the lookup tables, since one method's
 * output is another's input. Each JSON writer has a reader of the same shape, and every reader
 * throws IllegalArgumentException on the first mismatch instead of skipping entries.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

@Suppress("TooManyFunctions")
object MediationUtil {
    /**
     * Whole seconds by integer division of the platform's millisecond clock, so 1,234,999 ms gives
     * 1,234; the seconds-based helpers below start from this value.
     */
    fun getCurrentTimestamp(): Long =
        AdmonMediation.instance.utilPlatform.timestampNativeMs / 1000

    fun getCurrentTimestampMs(): Long =
        AdmonMediation.instance.utilPlatform.timestampNativeMs

    /**
     * Hour of day, 0 to 23, taken from kotlinx-datetime in the system default zone rather than
     * from utilPlatform.localTimeOffset, which the other local-time helpers use.
     */
    val currentHour: Int
        get() {
            val timeZone = TimeZone.currentSystemDefault()
            return Clock.System.now().toLocalDateTime(timeZone).hour
        }

    /**
     * Truncates the current seconds to a multiple of DAY_UNIX_TIME_INTERVAL with no local offset
     * applied; with an interval of 100, a time of 250 gives 200.
     */
    fun getMidnightTimestamp(): Long {
        val unixTimestamp = getCurrentTimestamp()
        return (unixTimestamp / MediationConstants.DAY_UNIX_TIME_INTERVAL) * MediationConstants.DAY_UNIX_TIME_INTERVAL
    }

    fun getMidnightTimestamp(time: Long): Long {
        // Long division truncates toward zero, so a negative time such as -250 with an interval of
        // 100 gives -200, the boundary after it rather than before it.
        return (time / MediationConstants.DAY_UNIX_TIME_INTERVAL) * MediationConstants.DAY_UNIX_TIME_INTERVAL
    }

    /**
     * Shifts the time onto the local timeline, truncates it to a day boundary, then shifts it
     * back, so the result is the UTC seconds value at which the local day began; with interval 100
     * and offset 30, a time of 250 becomes 280, then 200, then 170.
     */
    fun getLocalMidnightTimestamp(time: Long = getCurrentTimestamp()): Long {
        // we would need the midnight timestamp for the local time of the user
        val localOffset = AdmonMediation.instance.utilPlatform.localTimeOffset / 1000
        val unixTimestamp = time + localOffset
        val midnightTimestamp = (unixTimestamp / MediationConstants.DAY_UNIX_TIME_INTERVAL) * MediationConstants.DAY_UNIX_TIME_INTERVAL
        return midnightTimestamp - localOffset
    }

    /**
     * Performs the same steps as getLocalMidnightTimestamp() with its default argument, always for
     * the current time.
     */
    val localMidnightTimestamp: Long
        get() {
            val unixTimestamp = getCurrentTimestamp()
            val localOffset = AdmonMediation.instance.utilPlatform.localTimeOffset / 1000
            return ((unixTimestamp + localOffset) / MediationConstants.DAY_UNIX_TIME_INTERVAL) * MediationConstants.DAY_UNIX_TIME_INTERVAL - localOffset
        }

    fun getSubtractedNthDayTimestamp(currentTimestamp: Long, day: Int): Long {
        // Steps back by whole day intervals without aligning to midnight, so the time of day in
        // currentTimestamp is kept; a negative day moves forward.
        return currentTimestamp - (day * MediationConstants.DAY_UNIX_TIME_INTERVAL)
    }

    fun getDMinusNthDayMidnightTimestamp(day: Long): Long {
        // Day 0 gives today's local midnight and day 1 the one before it.
        return localMidnightTimestamp - (day * MediationConstants.DAY_UNIX_TIME_INTERVAL)
    }

    fun getTimeDifference(time: Long): Long {
        // Seconds elapsed since time, which must be in seconds; a time in the future gives a
        // negative result.
        return getCurrentTimestamp() - time
    }

    fun getMediationCodeForAdUnitName(adUnitName: String): String {
        // Names shorter than two characters give "", which getMediationSourceForMediationCode maps
        // to -1; otherwise the first two characters are the code, so "MXIT01" gives "MX".
        return if (adUnitName.isEmpty() || adUnitName.length < 2) {
            ""
        } else {
            adUnitName.substring(0, 2)
        }
    }

    fun getAdTypeForAdUnitName(adUnitName: String): Int {
        // Checks run in this order and the first match wins, case-sensitively and anywhere in the
        // name, the two-character prefix included; "PRRVIT" gives 1 because "IT" is tested before
        // "RV".
        return if (adUnitName.contains("IT")) {
            1
        } else if (adUnitName.contains("RV")) {
            3
        } else if (adUnitName.contains("BN")) {
            2
        } else if (adUnitName.contains("AO")) {
            4
        } else if (adUnitName.contains("RA")) {
            7
        } else if (adUnitName.contains("SK")) {
            8
        } else {
            -1
        }
    }

    fun getIdentifierForAdType(adType: Int): String {
        // Reverses getAdTypeForAdUnitName for its six types, so a new type must be added to both;
        // any other number gives "".
        return when(adType)  {
            1 -> "IT"
            3 -> "RV"
            2 -> "BN"
            4 -> "AO"
            7 -> "RA"
            8 -> "SK"
            else -> ""
        }
    }

    fun getMediationSourceForMediationCode(mediationCode: String): Int {
        // The code is uppercased first, so "lp" and "LP" both give 4.
        return when(mediationCode.uppercase()) {
            "MX" -> 1
            "PR" -> 6
            "LP" -> 4
            "OD" -> 2
            "PB" -> 3
            "AM" -> 5
            "AU" -> 7
            else -> -1
        }
    }

    fun getMediationSourceForAdUnitName(adUnitName: String): Int {
        // Chains the two lookups above, so a name like "MXIT01" gives 1; a short or unknown prefix
        // gives -1, and so does any exception, which is logged.
        return try {
            getMediationSourceForMediationCode(getMediationCodeForAdUnitName(adUnitName));
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "exception in mediation util", e)
            -1;
        }
    }

    fun getNetworkAbbreviation(networkName: String): String {
        // Matching runs on letters only and in either direction: the cleaned name may contain a
        // key or sit inside one. The first key hit in the map's iteration order decides the
        // abbreviation, and empty input or no hit gives "".
        val sanitizedName = sanitizeData(networkName)
        if (sanitizedName.isEmpty()) {
            return ""
        }
        for (key in MediationConstants.NETWORK_NAMES_ABBREVIATIONS.keys) {
            if (key.contains(sanitizedName) || sanitizedName.contains(key)) {
                return MediationConstants.NETWORK_NAMES_ABBREVIATIONS[key] ?: ""
            }
        }
        return ""
    }

    fun getNetworkNameForKey(networkKey: String): String {
        // Keys not listed here are returned unchanged.
        return when (networkKey) {
            "im" -> "inmobi"
            "ap" -> "applovin"
            "bd" -> "bidmachine"
            else -> networkKey
        }
    }

    fun getTrackingClient(): Int {
        // An Amazon build gives 2 even when the platform is iOS, because that check runs first.
        return when {
            AdmonMediation.instance.admonConfig.amazonBuild() -> 2
            isIOS() -> 1
            else -> 0
        }
    }

    fun getILRDTrackK(mediationSource: Int): String {
        // Source 4 and unknown sources both give "", so callers cannot tell them apart from the
        // result.
        return when (mediationSource) {
            1 -> "max_ilrd"
            6 -> "prebid_ilrd"
            4 -> ""
            2 -> "odeeo_ilrd"
            3 -> "postbid_ilrd"
            5 -> "admob_ilrd"
            7 -> "audiomob_ilrd"
            else -> ""
        }
    }

    fun getTrackAdType(adType: Int): String {
        // Takes the ad type numbers from getAdTypeForAdUnitName; for example 3 gives "w2e" and any
        // unlisted type gives "".
        return when (adType) {
            1 -> "interstitial"
            3 -> "w2e"
            4 -> "app_open"
            2 -> "banner"
            8 -> "audio_skippable"
            7 -> "audio_rewarded"
            else -> ""
        }
    }

    fun getNameForGamePlacement(gamePlacement: Int): String {
        // Game placements use their own numbering: 7 here is "screen_transition", while ad type 7
        // is tracked as "audio_rewarded".
        return when (gamePlacement) {
            1 -> "interstitial"
            2 -> "banner"
            3 -> "w2e"
            4 -> "app_open"
            5 -> "mid_interstitial"
            6 -> "audio"
            7 -> "screen_transition"
            8 -> "back_to_back_it"
            9 -> "back_to_back_rv"
            10 -> "ad_on_inactivity"
            else -> ""
        }
    }

    fun getMediationSourceName(mediationSource: Int): String {
        // Uses the same numbering as getMediationSourceForMediationCode, so "LP" maps to 4 and
        // then to "IS".
        return when(mediationSource) {
            1 -> "MAX"
            6 -> "PREBID"
            4 -> "IS"
            2 -> "ODEEO"
            3 -> "POSTBID"
            5 -> "ADMOB"
            7 -> "AUDIOMOB"
            else -> ""
        }
    }

    fun getCurrentLocalTimestamp(): Long {
        // The clock is read once for the log and again for the return value, so the logged figure
        // can differ slightly from the returned one.
        Logger.d("Util:", "getCurrentLocalTimestamp: ${(AdmonMediation.instance.utilPlatform.timestampNativeMs / 1000) + getTimezoneOffset()}")
        return (AdmonMediation.instance.utilPlatform.timestampNativeMs / 1000) + getTimezoneOffset()
    }

    /** The public-IP lookup service; a setting, so tests and runs can point it at a local stand-in. */
    var IP_LOOKUP_URL = "https://api.ipify.org"

    fun getTimezoneOffset(): Int {
        // Offset in whole seconds, truncated from milliseconds and narrowed to Int.
        return (AdmonMediation.instance.utilPlatform.localTimeOffset / 1000).toInt()
    }

    /**
     * Makes one GET to IP_LOOKUP_URL and returns the trimmed body text, or null when the body is
     * blank or any step throws; the call suspends for the network round trip.
     */
    suspend fun getUserIpAddress(): String? {
        try {
            // A new client is built on every call and is never reused.
            val client = HttpClient()
            var userIpAddress: String? = null
            try {
                val response = client.get(IP_LOOKUP_URL).bodyAsText().trim()
                // trim() has already removed any trailing newline, so a body of only whitespace
                // leaves the result null.
                if (response.isNotEmpty()) {
                    userIpAddress = response
                }
            } catch (e: Exception) {
                Logger.e("Util:", "Failed to fetch user IP address", e)
            } finally {
                // Runs whether the request succeeded or failed, so every client built here is
                // closed.
                client.close()
            }
            return userIpAddress
        } catch (e: Exception) {
            Logger.e("Util:", "HTTP Client fetch error", e)
            return null
        }
    }

    fun sanitizeData(data: String): String {
        // Drops everything but ASCII letters and keeps case, so " Unity Ads 2 " gives "UnityAds";
        // digits, spaces and accented letters are removed.
        return data.trim { it <= ' ' }.replace("[^a-zA-Z]".toRegex(), "")
    }

    fun sanitizeToLowercaseAlphabets(screen: String): String {
        // Lowercases before filtering so capitals survive as lowercase; "Main Menu-2" gives
        // "mainmenu".
        return screen.trim().lowercase().filter { it in 'a'..'z' }
    }

    fun trimError(error: String): String {
        // Keeps at most the first 50 characters; shorter strings come back as they are.
        var tempString = error
        val endIndex = 50
        if (error.isNotEmpty() && error.length > endIndex) {
            tempString = error.substring(0, endIndex)
        }
        return tempString
    }

    fun getEnvString(): String {
        // testMode() true gives "staging"; anything else gives "prod".
        return if (AdmonMediation.instance.admonConfig.testMode()) "staging" else "prod"
    }

    fun getBuildNumber(): Int {
        return AdmonMediation.instance.utilPlatform.getBuildNumber()
    }

    fun formatStringDouble(value: Double, format: String): String {
        return AdmonMediation.instance.utilPlatform.formatStringDouble(value, format)
    }

    fun getLocalMidnightTimestampUsingUtc(utc: Long): Long {
        // Non-positive input gives -1 with no further work.
        if (utc <= 0) {
            return -1
        }
        // The offset is added but not taken off again afterwards, so the result is the day
        // boundary on the local-shifted timeline; with interval 100 and offset 30, utc 250 becomes
        // 280 and then 200.
        val unixTimestamp = utc + (AdmonMediation.instance.utilPlatform.localTimeOffset / 1000)
        return (unixTimestamp / MediationConstants.DAY_UNIX_TIME_INTERVAL) * MediationConstants.DAY_UNIX_TIME_INTERVAL
    }

    fun isAndroid(): Boolean {
        return AdmonMediation.instance.utilPlatform.isAndroid
    }

    fun isIOS(): Boolean {
        return AdmonMediation.instance.utilPlatform.isIOS()
    }

    fun convertToMilliSeconds(timestamp: Long): Long {
        // Values above ten billion are taken as milliseconds already; smaller ones, including
        // exactly ten billion, are multiplied, so 1,700,000,000 becomes 1,700,000,000,000.
        if (timestamp > 10000000000L) {
            return timestamp
        }
        return timestamp * 1000
    }

    /**
     * Scans the thresholds from the last one down and returns the highest index whose threshold is
     * at or below value. With [0.5, 1.0, 2.0], 1.5 gives 1 and 3.0 gives 2. A value below every
     * threshold and an empty list both give 0, the same as a match on index 0.
     */
    fun getBucketIndex(value: Double, thresholds: List<Double>): Int {
        if (thresholds.isEmpty()) {
            return 0
        }
        val size = thresholds.size
        for (index in (size - 1) downTo 0) {
            if (value >= thresholds[index]) {
                return index
            }
        }
        return 0
    }

    // Parse underscore-separated Int thresholds from String

    fun parseBucketThresholdsAsInt(thresholdString: String): List<Int> {
        val trimmed = thresholdString.trim()
        // Blank input and the literal text "null" give an empty list.
        if (!isValidString(trimmed)) {
            return emptyList()
        }
        return try {
            // "1_5_10" gives [1, 5, 10]; any piece that is not an Int, including the empty piece
            // in "1__5", makes the whole result empty after logging.
            trimmed.split("_").map { it.trim().toInt() }
        } catch (e: Exception) {
            Logger.e(
                "Feature:", "MediationUtil: Error parsing int bucket thresholds: $thresholdString",
                e
            )
            emptyList()
        }
    }

    // Parse underscore-separated double thresholds from String
    fun parseBucketThresholdsAsDouble(thresholdString: String): List<Double> {
        val trimmed = thresholdString.trim()
        // Unlike the Int parser, a lone "-1" here also means no thresholds.
        if (!isValidString(trimmed) || trimmed == "-1") {
            return emptyList()
        }
        return try {
            trimmed.split("_").map { it.trim().toDouble() }
        } catch (e: Exception) {
            Logger.e("Feature:", "MediationUtil: Error parsing double bucket thresholds: $thresholdString", e)
            emptyList()
        }
    }

    /**
     * Check if the string is considered valid: not null, not empty and not "null".
     *
     * @param data String.
     * @return Boolean.
     */
    fun isValidString(data: String?): Boolean {
        // Only emptiness is checked, so a string of spaces counts as valid.
        return data != null && data.isNotEmpty() && data != "null"
    }

    fun <T> isValidList(data: List<T>?): Boolean {
        return data != null && data.isNotEmpty()
    }

    fun isValidJSONArray(data: JsonArray?): Boolean {
        return data != null && data.isNotEmpty()
    }

    fun isValidJSONObject(data: JsonObject?): Boolean {
        return data != null && data.isNotEmpty()
    }

    fun isValidConfig(data: JsonObject?): Boolean {
        // Only the presence of both keys is checked, not their values.
        return data != null && data.containsKey("version") && data.containsKey("publicationDate")
    }

    fun <A, B> isValidMap(data: Map<A, B>?): Boolean {
        return data != null && data.isNotEmpty()
    }

    /**
     * The JVM name keeps this function from clashing with the List.toJsonArray extension below,
     * since both would otherwise compile to the same static signature.
     */
    @JvmName("listToJsonArray")
    fun <T> toJsonArray(list: List<T>): JsonArray = list.toJsonArray()

    /**
     * Numbers, strings and booleans become primitives and JSON elements are added as they are.
     * Every other item, nested lists and maps included, becomes its toString() text, unlike
     * toJsonElement, which recurses into them.
     */
    fun <T> List<T>.toJsonArray(): JsonArray {
        return buildJsonArray {
            for (item in this@toJsonArray) {
                when (item) {
                    is Number -> add(JsonPrimitive(item))
                    is String -> add(JsonPrimitive(item))
                    is Boolean -> add(JsonPrimitive(item))
                    is JsonElement -> add(item)
                    null -> add(JsonNull)
                    else -> add(JsonPrimitive(item.toString()))
                }
            }
        }
    }

    /**
     * Writes each pair as a two-element array, the shape that toListPair reads back; a value
     * toJsonElement cannot handle throws IllegalArgumentException.
     */
    fun <A, B> List<Pair<A, B>>.toJsonArrayPair(): JsonArray {
        return buildJsonArray {
            for ((first, second) in this@toJsonArrayPair) {
                add(buildJsonArray {
                    add(toJsonElement(first));
                    add(
                    toJsonElement(
                        second
                    )
                )
                })
            }
        }
    }
    /**
     * Writes each entry as an object with "first" and "second" fields, the shape toMapPair reads
     * back; keys go through toString(), so keys with the same text collapse into one entry.
     */
    fun <A, B, C> Map<A, Pair<B, C>>.toJsonObject(): JsonObject {
        return buildJsonObject {
            for ((key, value) in this@toJsonObject) {
                put(key.toString(), buildJsonObject {
                    put("first", toJsonElement(value.first))
                    put("second", toJsonElement(value.second))
                })
            }
        }
    }

    /**
     * Converts lists and maps recursively, with map keys turned to text; any other type, such as a
     * Pair or an enum, throws instead of being turned into a string.
     */
    private fun toJsonElement(obj: Any?): JsonElement {
        return when (obj) {
            is Number -> JsonPrimitive(obj)
            is Boolean -> JsonPrimitive(obj)
            is String -> JsonPrimitive(obj)
            is JsonObject -> obj
            is JsonArray -> obj
            is List<*> -> JsonArray(obj.map { toJsonElement(it) })
            is Map<*, *> -> buildJsonObject {
                obj.forEach { (key, value) ->
                    put(key.toString(), toJsonElement(value))
                }
            }
            null -> JsonNull
            else -> throw IllegalArgumentException("Unsupported type: ${obj::class.simpleName}")
        }
    }

    /**
     * The reified T picks how each element is read. A non-primitive element for a scalar type,
     * JsonNull, a value that does not parse, or an element of the wrong JSON kind all throw
     * IllegalArgumentException, so either every element converts or none does.
     */
    inline fun <reified T : Any> JsonArray.toList(): MutableList<T> {
        return map { element ->
            when (T::class) {
                Double::class -> element.jsonPrimitive.doubleOrNull as T?
                Int::class -> element.jsonPrimitive.intOrNull as T?
                Long::class -> element.jsonPrimitive.longOrNull as T?
                Float::class -> element.jsonPrimitive.floatOrNull as T?
                Boolean::class -> element.jsonPrimitive.booleanOrNull as T?
                String::class -> element.jsonPrimitive.contentOrNull as T?
                JsonObject::class, JsonArray::class -> element as? T
                else -> throw IllegalArgumentException("Unsupported type: ${T::class.simpleName}")
            } ?: throw IllegalArgumentException("Null value found for type: ${T::class.simpleName}")
        }.toMutableList()
    }

    /**
     * Values are converted as in JsonArray.toList, keyed first by their JSON text, and only then
     * are the keys passed through keyMap.
     */
    inline fun <A : Any, reified B : Any> JsonObject.toMap(keyMap: (String) -> A): Map<A, B> {
        val result = mutableMapOf<String, B>()
        for ((key, value) in this) {
            result[key] = when (B::class) {
                Double::class -> value.jsonPrimitive.doubleOrNull as B?
                Int::class -> value.jsonPrimitive.intOrNull as B?
                Long::class -> value.jsonPrimitive.longOrNull as B?
                Float::class -> value.jsonPrimitive.floatOrNull as B?
                Boolean::class -> value.jsonPrimitive.booleanOrNull as B?
                String::class -> value.jsonPrimitive.contentOrNull as B?
                JsonObject::class, JsonArray::class -> value as? B
                else -> throw IllegalArgumentException("Unsupported type: ${B::class.simpleName}")
            } ?: throw IllegalArgumentException("Null value found for type: ${B::class.simpleName}")
        }
        // When keyMap sends two JSON keys to the same value, mapKeys keeps the one that comes
        // later in iteration.
        val convertedMap = result.mapKeys {
            keyMap(it.key)
        }

        return convertedMap.toMutableMap()
    }

    /**
     * Each value must be a JSON array, whose elements are converted as in JsonArray.toList; a
     * value of any other kind throws with its key in the message.
     */
    inline fun <A, reified B : Any> JsonObject.toMapList(keyMap: (String) -> A): Map<A, List<B>> {
        val result = mutableMapOf<String, MutableList<B>>()
        for ((key, value) in this) {
            val rawValueList = value as? JsonArray
                ?: throw IllegalArgumentException("Expected JsonArray for key: $key")
            val list = rawValueList.map { element ->
                when (B::class) {
                    Double::class -> element.jsonPrimitive.doubleOrNull as B?
                    Int::class -> element.jsonPrimitive.intOrNull as B?
                    Long::class -> element.jsonPrimitive.longOrNull as B?
                    Float::class -> element.jsonPrimitive.floatOrNull as B?
                    Boolean::class -> element.jsonPrimitive.booleanOrNull as B?
                    String::class -> element.jsonPrimitive.contentOrNull as B?
                    JsonObject::class, JsonArray::class -> element as? B
                    else -> throw IllegalArgumentException("Unsupported type: ${B::class.simpleName}")
                } ?: throw IllegalArgumentException("Null value found for type: ${B::class.simpleName}")
            }
            result[key] = list.toMutableList()
        }
        val convertedMap = result.mapKeys {
            keyMap(it.key)
        }

        return convertedMap.toMutableMap()
    }

    /**
     * Reads a two-level object whose leaves are arrays, converting each element as in
     * JsonArray.toList; the wrong JSON kind at either level throws with the offending key.
     */
    inline fun <A : Any, B : Any, reified C : Any> JsonObject.toNestedMap(
        outerKeyMap: (String) -> A,
        innerKeyMap: (String) -> B
    ): Map<A, Map<B, List<C>>> {
        val result = mutableMapOf<String, MutableMap<B, MutableList<C>>>()
        for ((key, value) in this) {
            val rawValue = value as? JsonObject
                ?: throw IllegalArgumentException("Expected JsonObject for key: $key")
            val innerMap = mutableMapOf<String, MutableList<C>>()
            for ((innerKey, innerValue) in rawValue) {
                val rawValueList = innerValue as? JsonArray
                    ?: throw IllegalArgumentException("Expected JsonArray for key: $innerKey")
                val innerList = rawValueList.map { element ->
                    when (C::class) {
                        Double::class -> element.jsonPrimitive.doubleOrNull as C?
                        Int::class -> element.jsonPrimitive.intOrNull as C?
                        Long::class -> element.jsonPrimitive.longOrNull as C?
                        Float::class -> element.jsonPrimitive.floatOrNull as C?
                        Boolean::class -> element.jsonPrimitive.booleanOrNull as C?
                        String::class -> element.jsonPrimitive.contentOrNull as C?
                        JsonObject::class, JsonArray::class -> element as? C
                        else -> throw IllegalArgumentException("Unsupported type: ${C::class.simpleName}")
                    } ?: throw IllegalArgumentException("Null value found for type: ${C::class.simpleName}")
                }
                innerMap[innerKey] = innerList.toMutableList()
            }
            // Inner keys are mapped separately for each outer entry, so collisions from
            // innerKeyMap can only merge entries under the same outer key.
            result[key] = innerMap.mapKeys {
                innerKeyMap(it.key)
            }.toMutableMap()
        }
        val convertedMap = result.mapKeys {
            outerKeyMap(it.key)
        }

        return convertedMap.toMutableMap()
    }

    /**
     * Reads the array-of-pairs shape that toJsonArrayPair writes, with the caller's mappers
     * converting each half; exceptions from the mappers pass straight through.
     */
    fun <A, B> JsonArray.toListPair(firstMap: (JsonElement) -> A, secondMap: (JsonElement) -> B): List<Pair<A, B>> {
        val result = mutableListOf<Pair<A, B>>()
        for (element in this) {
            val rawValue = (element as? JsonArray)
                ?: throw IllegalArgumentException("Expected JsonArray for pair element")
            // A pair array must have exactly two elements; shorter and longer arrays are both
            // rejected.
            if (rawValue.size != 2) {
                throw IllegalArgumentException("Expected pair array to have exactly 2 elements")
            }
            val firstElement = rawValue[0]
            val secondElement = rawValue[1]

            result.add(firstMap(firstElement) to secondMap(secondElement))
        }

        return result.toMutableList()
    }


    /**
     * Reads the shape that Map.toJsonObject writes, then maps the keys, where a later key wins on
     * collision as in toMap.
     */
    fun <A : Any, B : Any, C : Any> JsonObject.toMapPair(keyMap: (String) -> A, firstMap: (JsonElement) -> B, secondMap: (JsonElement) -> C): Map<A, Pair<B, C>> {
        val temp = mutableMapOf<String, Pair<B, C>>()
        for ((key, value) in this) {
            val objectValue = value as? JsonObject
                ?: throw IllegalArgumentException("Expected JsonObject for key: $key")
            // Only a missing field throws here; a field holding JSON null is passed to firstMap as
            // JsonNull.
            val firstValue = objectValue["first"]?.let { firstMap(it) } ?: throw IllegalArgumentException("Missing 'first' field in object for key: $key")
            val secondValue = objectValue["second"]?.let { secondMap(it) } ?: throw IllegalArgumentException("Missing 'second' field in object for key: $key")
            temp[key] = firstValue to secondValue
        }

        val convertedMap = temp.mapKeys {
            keyMap(it.key)
        }

        return convertedMap.toMutableMap()
    }

    /**
     * Rewrites exponent notation from toString, such as 1.5E-5 or 1.234E7, as plain digits; other
     * output, including "NaN" and "Infinity" (which contain no e), is returned as it is.
     */
    fun toNonScientificString(number: Double): String {
        // Convert number to String
        var numberStr = number.toString()

        // Handle numbers with scientific notation
        if (numberStr.lowercase().contains("e")) {
            // Splits into mantissa and exponent, with the sign taken off the mantissa and added
            // back at the end.
            val parts = numberStr.lowercase().split("e")
            val sign = if (parts[0].startsWith("-")) "-" else ""
            val baseValue = parts[0].removePrefix("-")
            val exponent = parts[1].toInt()

            var integerPart = baseValue
            var decimalPart = ""

            if (baseValue.contains(".")) {
                val baseParts = baseValue.split(".")
                integerPart = baseParts[0]
                decimalPart = baseParts[1]
            }

            // Joins the digits without the point and records where the point was; for 1.234E7 this
            // gives "1234" with the point after 1 digit.
            val combinedDigits = integerPart + decimalPart // Remove the decimal point for manipulation
            val currentDecimalPos = integerPart.length // Current position of the decimal point

            if (exponent >= 0) {
                val newDecimalPos = currentDecimalPos + exponent
                // When the point would move past the last digit, zeros are appended and no point
                // is written: 1.234E7 moves it to position 8 of "1234", giving "12340000".
                if (newDecimalPos >= combinedDigits.length) {
                    // Pad with zeros
                    val absoluteString = combinedDigits + "0".repeat(newDecimalPos - combinedDigits.length)
                    numberStr = absoluteString
                } else {
                    // Otherwise the point is placed inside the digits, so 1.23456789E7 gives
                    // "12345678.9".
                    val wholePart = combinedDigits.substring(0, newDecimalPos)
                    val fractionalPart = combinedDigits.substring(newDecimalPos)
                    numberStr = "$wholePart.$fractionalPart"
                }
            } else {
                val negativeExponent = -exponent
                // A negative exponent at least as large as the integer part's length needs leading
                // zeros.
                if (currentDecimalPos > negativeExponent) {
                    val newDecimalPos = currentDecimalPos - negativeExponent
                    val wholePart = combinedDigits.substring(0, newDecimalPos)
                    val fractionalPart = combinedDigits.substring(newDecimalPos)
                    numberStr = "$wholePart.$fractionalPart"
                } else {
                    // Pad with zeros and add "0."
                    val leadingZeros = "0".repeat(negativeExponent - currentDecimalPos)
                    // For 1.5E-5 there is 1 integer digit and an exponent of -5, so 4 zeros go
                    // after "0." and the result is "0.000015".
                    numberStr = "0.$leadingZeros$combinedDigits"
                }
            }
            numberStr = sign + numberStr
        }
        return numberStr
    }

    /**
     * Suspends until DeviceUtil.getAvailableMemory() reports at least 500, checking again after
     * each pause; if the value never gets there, the loop never ends unless the coroutine is
     * cancelled during delay.
     */
    suspend fun waitForMinMemoryAvailable(timeToInitialize: Int) {
        while (true) {
            val availableMemoryMb = DeviceUtil.getAvailableMemory()
            Logger.d("Util:", "interstitialModel: current available memory is $availableMemoryMb")
            if (availableMemoryMb >= 500L) {
                return
            }
            // The pause is timeToInitialize seconds; with 0, delay returns at once and the memory
            // is checked again with no wait.
            delay(timeToInitialize * 1000L)
        }
    }
}
