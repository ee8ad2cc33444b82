/*
 * Turns a JSON object kept by an older client into typed, in-memory history: five lists of CPM
 * values, four time-keyed maps of CPM and impression pairs, a time-keyed map of puzzle clear
 * pairs, three last-100 lists and a list of crash pairs. readFlutterJson fetches the stored text
 * for the configured game id through MigrationManger, parses it and hands the object to parseJson.
 * parseJson then overwrites each public field in a fixed order. A missing JSON key leaves its
 * field empty, while a badly shaped element throws. readFlutterJson logs failures from parseJson,
 * and fields assigned before a failure keep their new values.
 */
package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import kotlin.reflect.KClass
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Reads and parses old historical client data for migration.
 */
class HistoricClientMigration {

    /**
     * Filled from the "bannerCPMs" array in JSON order. Each element must be a number or numeric
     * text; see parseJson for what is rejected.
     */
    var bannerCPMs: MutableList<Double> = mutableListOf()

    /**
     * Same element rules as bannerCPMs, read from "interstitialCPMs".
     */
    var interstitialCPMs: MutableList<Double> = mutableListOf()

    var rewardedVideoCPMs: MutableList<Double> = mutableListOf()

    var appOpenCPMs: MutableList<Double> = mutableListOf()

    var audioCPMs: MutableList<Double> = mutableListOf()

    /**
     * Keys are the JSON object's keys converted with toLong. Each value pairs "first" as Double
     * with "second" as Int, so {"1700": {"first": 0.5, "second": 3}} gives 1700L to (0.5, 3).
     */
    var timeToCPMnImpsBN: MutableMap<Long, Pair<Double, Int>> = mutableMapOf()

    var timeToCPMnImpsIT: MutableMap<Long, Pair<Double, Int>> = mutableMapOf()

    var timeToCPMnImpsRV: MutableMap<Long, Pair<Double, Int>> = mutableMapOf()

    /**
     * Read from the "timeToCPMnImpsAppOpen" key, not a key spelled like this field.
     */
    var timeToCPMnImpsAO: MutableMap<Long, Pair<Double, Int>> = mutableMapOf()

    /**
     * Same key and object layout as the CPM maps, but both "first" and "second" are read as Int.
     */
    var timeToPuzzleClearNCount: MutableMap<Long, Pair<Int, Int>> = mutableMapOf()

    /**
     * Elements are kept as their JSON text, so a number 3 becomes "3". Nothing in this class
     * limits the list to 100 entries.
     */
    var last100PuzzleType: MutableList<String> = mutableListOf()

    var last100PuzzleClearTime: MutableList<Int> = mutableListOf()

    var last100PuzzleClearInterstitialRelation: MutableList<Int> = mutableListOf()

    /**
     * Read from the "crashesDataPerDauDay" key. Each element is a two-number array, so [3, 120]
     * gives (3, 120).
     */
    var crashesPerDauData: MutableList<Pair<Int, Int>> = mutableListOf()

    /**
     * Replaces every field from data in the order below, with no rollback. An exception after the
     * first assignments leaves earlier fields new and later fields as they were.
     */
    @Throws(NullPointerException::class)
    fun parseJson(data: JsonObject) {
        // An absent key yields an empty list, but a present value that is not an array makes
        // jsonArray throw.
        bannerCPMs = data["bannerCPMs"]?.jsonArray?.map { value ->
            val kClass: KClass<*> = Double::class
            // kClass is fixed to Double::class, so this when resolves to doubleOrNull, which reads
            // the primitive's text. Both 1.5 and "1.5" give 1.5, while "abc", true or null give
            // null.
            val parsed: Double? = when (kClass) {
                Double::class -> value.jsonPrimitive.doubleOrNull
                Int::class -> value.jsonPrimitive.intOrNull as Double?
                Long::class -> value.jsonPrimitive.longOrNull as Double?
                Float::class -> value.jsonPrimitive.floatOrNull as Double?
                Boolean::class -> value.jsonPrimitive.booleanOrNull as Double?
                String::class -> value.jsonPrimitive.contentOrNull as Double?
                JsonObject::class, JsonArray::class -> null
                else -> throw IllegalArgumentException("Unsupported type: ${Double::class.simpleName}")
            }
            // A null here aborts the whole parse with IllegalArgumentException instead of dropping
            // the element. A nested object or array fails one step earlier, in jsonPrimitive.
            parsed ?: throw IllegalArgumentException("Null value found for type: ${Double::class.simpleName}")
        }?.toMutableList() ?: mutableListOf()

        // Same steps as bannerCPMs, applied to "interstitialCPMs".
        interstitialCPMs = data["interstitialCPMs"]?.jsonArray?.map { value ->
            val kClass: KClass<*> = Double::class
            val parsed: Double? = when (kClass) {
                Double::class -> value.jsonPrimitive.doubleOrNull
                Int::class -> value.jsonPrimitive.intOrNull as Double?
                Long::class -> value.jsonPrimitive.longOrNull as Double?
                Float::class -> value.jsonPrimitive.floatOrNull as Double?
                Boolean::class -> value.jsonPrimitive.booleanOrNull as Double?
                String::class -> value.jsonPrimitive.contentOrNull as Double?
                JsonObject::class, JsonArray::class -> null
                else -> throw IllegalArgumentException("Unsupported type: ${Double::class.simpleName}")
            }
            parsed ?: throw IllegalArgumentException("Null value found for type: ${Double::class.simpleName}")
        }?.toMutableList() ?: mutableListOf()

        // Same steps as bannerCPMs, applied to "rewardedVideoCPMs".
        rewardedVideoCPMs = data["rewardedVideoCPMs"]?.jsonArray?.map { value ->
            val kClass: KClass<*> = Double::class
            val parsed: Double? = when (kClass) {
                Double::class -> value.jsonPrimitive.doubleOrNull
                Int::class -> value.jsonPrimitive.intOrNull as Double?
                Long::class -> value.jsonPrimitive.longOrNull as Double?
                Float::class -> value.jsonPrimitive.floatOrNull as Double?
                Boolean::class -> value.jsonPrimitive.booleanOrNull as Double?
                String::class -> value.jsonPrimitive.contentOrNull as Double?
                JsonObject::class, JsonArray::class -> null
                else -> throw IllegalArgumentException("Unsupported type: ${Double::class.simpleName}")
            }
            parsed ?: throw IllegalArgumentException("Null value found for type: ${Double::class.simpleName}")
        }?.toMutableList() ?: mutableListOf()

        // Same steps as bannerCPMs, applied to "appOpenCPMs".
        appOpenCPMs = data["appOpenCPMs"]?.jsonArray?.map { value ->
            val kClass: KClass<*> = Double::class
            val parsed: Double? = when (kClass) {
                Double::class -> value.jsonPrimitive.doubleOrNull
                Int::class -> value.jsonPrimitive.intOrNull as Double?
                Long::class -> value.jsonPrimitive.longOrNull as Double?
                Float::class -> value.jsonPrimitive.floatOrNull as Double?
                Boolean::class -> value.jsonPrimitive.booleanOrNull as Double?
                String::class -> value.jsonPrimitive.contentOrNull as Double?
                JsonObject::class, JsonArray::class -> null
                else -> throw IllegalArgumentException("Unsupported type: ${Double::class.simpleName}")
            }
            parsed ?: throw IllegalArgumentException("Null value found for type: ${Double::class.simpleName}")
        }?.toMutableList() ?: mutableListOf()

        // Same steps as bannerCPMs, applied to "audioCPMs".
        audioCPMs = data["audioCPMs"]?.jsonArray?.map { value ->
            val kClass: KClass<*> = Double::class
            val parsed: Double? = when (kClass) {
                Double::class -> value.jsonPrimitive.doubleOrNull
                Int::class -> value.jsonPrimitive.intOrNull as Double?
                Long::class -> value.jsonPrimitive.longOrNull as Double?
                Float::class -> value.jsonPrimitive.floatOrNull as Double?
                Boolean::class -> value.jsonPrimitive.booleanOrNull as Double?
                String::class -> value.jsonPrimitive.contentOrNull as Double?
                JsonObject::class, JsonArray::class -> null
                else -> throw IllegalArgumentException("Unsupported type: ${Double::class.simpleName}")
            }
            parsed ?: throw IllegalArgumentException("Null value found for type: ${Double::class.simpleName}")
        }?.toMutableList() ?: mutableListOf()

        // mapValues keeps the JSON keys as strings for now. Each value must be an object with
        // "first" and "second", or IllegalArgumentException names the key; a field that is present
        // but not numeric throws from double or int.
        val tempBannerCPMs = data["timeToCPMnImpsBN"]?.jsonObject?.mapValues { entry ->
            val obj = entry.value as? JsonObject ?: throw IllegalArgumentException("Expected JsonObject for key: ${entry.key}")
            val first = obj["first"]?.jsonPrimitive?.double ?: throw IllegalArgumentException("Missing 'first' field in object for key: ${entry.key}")
            val second = obj["second"]?.jsonPrimitive?.int ?: throw IllegalArgumentException("Missing 'second' field in object for key: ${entry.key}")
            first to second
        }
        // Keys become Long only after the values are parsed. A key that is not a whole number
        // makes toLong throw, and keys such as "01" and "1" collapse to 1L with the later entry
        // kept. An absent key gives an empty HashMap.
        timeToCPMnImpsBN = tempBannerCPMs?.mapKeys { it.key.toLong() }?.toMutableMap() ?: hashMapOf()

        // Same object layout and key conversion as timeToCPMnImpsBN.
        val tempInterstitialCPMs = data["timeToCPMnImpsIT"]?.jsonObject?.mapValues { entry ->
            val obj = entry.value as? JsonObject ?: throw IllegalArgumentException("Expected JsonObject for key: ${entry.key}")
            val first = obj["first"]?.jsonPrimitive?.double ?: throw IllegalArgumentException("Missing 'first' field in object for key: ${entry.key}")
            val second = obj["second"]?.jsonPrimitive?.int ?: throw IllegalArgumentException("Missing 'second' field in object for key: ${entry.key}")
            first to second
        }
        timeToCPMnImpsIT = tempInterstitialCPMs?.mapKeys { it.key.toLong() }?.toMutableMap() ?: hashMapOf()

        val tempRewardedCPMs = data["timeToCPMnImpsRV"]?.jsonObject?.mapValues { entry ->
            val obj = entry.value as? JsonObject ?: throw IllegalArgumentException("Expected JsonObject for key: ${entry.key}")
            val first = obj["first"]?.jsonPrimitive?.double ?: throw IllegalArgumentException("Missing 'first' field in object for key: ${entry.key}")
            val second = obj["second"]?.jsonPrimitive?.int ?: throw IllegalArgumentException("Missing 'second' field in object for key: ${entry.key}")
            first to second
        }
        timeToCPMnImpsRV = tempRewardedCPMs?.mapKeys { it.key.toLong() }?.toMutableMap() ?: hashMapOf()

        // The JSON key here is "timeToCPMnImpsAppOpen", while the field it fills is
        // timeToCPMnImpsAO.
        val tempAppOpenCPMs = data["timeToCPMnImpsAppOpen"]?.jsonObject?.mapValues { entry ->
            val obj = entry.value as? JsonObject ?: throw IllegalArgumentException("Expected JsonObject for key: ${entry.key}")
            val first = obj["first"]?.jsonPrimitive?.double ?: throw IllegalArgumentException("Missing 'first' field in object for key: ${entry.key}")
            val second = obj["second"]?.jsonPrimitive?.int ?: throw IllegalArgumentException("Missing 'second' field in object for key: ${entry.key}")
            first to second
        }
        timeToCPMnImpsAO = tempAppOpenCPMs?.mapKeys { it.key.toLong() }?.toMutableMap() ?: hashMapOf()

        val tempTimeToPuzzleClearNCount = data["timeToPuzzleClearNCount"]?.jsonObject?.mapValues { entry ->
            val obj = entry.value as? JsonObject ?: throw IllegalArgumentException("Expected JsonObject for key: ${entry.key}")
            // "first" is read with int here, so 2.5 fails where the CPM maps would accept it.
            val first = obj["first"]?.jsonPrimitive?.int ?: throw IllegalArgumentException("Missing 'first' field in object for key: ${entry.key}")
            val second = obj["second"]?.jsonPrimitive?.int ?: throw IllegalArgumentException("Missing 'second' field in object for key: ${entry.key}")
            first to second
        }
        timeToPuzzleClearNCount = tempTimeToPuzzleClearNCount?.mapKeys { it.key.toLong() }?.toMutableMap() ?: hashMapOf()

        // kClass is String::class, so contentOrNull returns the raw text of any primitive and null
        // only for JSON null. For example, [3, "a"] gives ["3", "a"], and a null element throws on
        // the line after the when.
        last100PuzzleType = data["last100PuzzleType"]?.jsonArray?.map { value ->
            val kClass: KClass<*> = String::class
            val parsed: String? = when (kClass) {
                Double::class -> value.jsonPrimitive.doubleOrNull as String?
                Int::class -> value.jsonPrimitive.intOrNull as String?
                Long::class -> value.jsonPrimitive.longOrNull as String?
                Float::class -> value.jsonPrimitive.floatOrNull as String?
                Boolean::class -> value.jsonPrimitive.booleanOrNull as String?
                String::class -> value.jsonPrimitive.contentOrNull
                JsonObject::class, JsonArray::class -> null
                else -> throw IllegalArgumentException("Unsupported type: ${String::class.simpleName}")
            }
            parsed ?: throw IllegalArgumentException("Null value found for type: ${String::class.simpleName}")
        }?.toMutableList() ?: mutableListOf()

        last100PuzzleClearTime = data["last100PuzzleClearTime"]?.jsonArray?.map { value ->
            val kClass: KClass<*> = Int::class
            // kClass is Int::class, so intOrNull is used. 12 and "12" pass, while 12.5, text or a
            // value beyond Int range give null and the next line throws.
            val parsed: Int? = when (kClass) {
                Double::class -> value.jsonPrimitive.doubleOrNull as Int?
                Int::class -> value.jsonPrimitive.intOrNull
                Long::class -> value.jsonPrimitive.longOrNull as Int?
                Float::class -> value.jsonPrimitive.floatOrNull as Int?
                Boolean::class -> value.jsonPrimitive.booleanOrNull as Int?
                String::class -> value.jsonPrimitive.contentOrNull as Int?
                JsonObject::class, JsonArray::class -> null
                else -> throw IllegalArgumentException("Unsupported type: ${Int::class.simpleName}")
            }
            parsed ?: throw IllegalArgumentException("Null value found for type: ${Int::class.simpleName}")
        }?.toMutableList() ?: mutableListOf()

        // Same element rules as last100PuzzleClearTime.
        last100PuzzleClearInterstitialRelation = data["last100PuzzleClearInterstitialRelation"]?.jsonArray?.map { value ->
            val kClass: KClass<*> = Int::class
            val parsed: Int? = when (kClass) {
                Double::class -> value.jsonPrimitive.doubleOrNull as Int?
                Int::class -> value.jsonPrimitive.intOrNull
                Long::class -> value.jsonPrimitive.longOrNull as Int?
                Float::class -> value.jsonPrimitive.floatOrNull as Int?
                Boolean::class -> value.jsonPrimitive.booleanOrNull as Int?
                String::class -> value.jsonPrimitive.contentOrNull as Int?
                JsonObject::class, JsonArray::class -> null
                else -> throw IllegalArgumentException("Unsupported type: ${Int::class.simpleName}")
            }
            parsed ?: throw IllegalArgumentException("Null value found for type: ${Int::class.simpleName}")
        }?.toMutableList() ?: mutableListOf()

        // A non-array element throws. Each inner array must have exactly two entries, and require
        // checks this before indexing.
        crashesPerDauData = data["crashesDataPerDauDay"]?.jsonArray?.map { element ->
            (element as? JsonArray)?.let {
                require(it.size == 2) { "Expected pair array to have exactly 2 elements" }
                // Both entries are read with int, so [3, 120] becomes (3, 120), and a fraction or
                // text throws.
                it[0].jsonPrimitive.int to it[1].jsonPrimitive.int
            } ?: throw IllegalArgumentException("Expected JsonArray for pair element")
        }?.toMutableList() ?: mutableListOf()
    }

    /**
     * The older client kept its history in the file "<gameId>-historic_client", first in the
     * Admon directory, else in the Flutter app's data directory; "" when neither exists.
     */
    private fun getOldHistoricClientJsonString(gameId: Int): String =
        MigrationManger.readFile(gameId, "historic_client")

    /**
     * Reads the old flutter json and sets all its content to this instance's fields
     */
    fun readFlutterJson() {
        // The game id is read from the shared AdmonMediation instance's config at call time.
        val oldHistoricClientJson = getOldHistoricClientJsonString(AdmonMediation.instance.admonConfig.gameId())

        // Logs the full raw text, including the empty string when no file is found.
        Logger.d("Feature:", "HistoricalClient: historic json string is: $oldHistoricClientJson")

        // An empty string means there is no old file, so every field keeps its current value.
        if (oldHistoricClientJson.isEmpty()) return

        // Parsing and the object check run outside the try, so malformed text or a non-object root
        // is not caught here and reaches the caller.
        val parsedJson = Json.parseToJsonElement(oldHistoricClientJson).jsonObject
        Logger.d("Feature:", "HistoricalClient: historic json parsed data: $parsedJson")

        try {
            // parseJson may have assigned some fields before it throws.
            this.parseJson(parsedJson)
        } catch (e: Exception) {
            // The exception is logged and not rethrown, so the instance can be left partly
            // updated.
            Logger.e("Feature:", "HistoricalClient: Could not parse migration json", e)
        }
    }
}
