/*
 * Builds an AdConfig from an ad script tag's text by regex-matching rp_ variable assignments,
 * without running the script. A missing account, site or zone size throws. Other fields fall back
 * to defaults or null. The rp_inventory and rp_visitor object literals are captured whole and then
 * scanned for quoted values key by key. Failures while reading those literals yield null instead
 * of an exception.
 */
package ad.tag

internal object ScriptTagParser {
    fun parseConfig(scriptTag: String): AdConfig {
        // Drop HTML comment markers and line breaks so the patterns match on one line
        val cleaned = scriptTag
            .replace("<!--", "")
            .replace("-->", "")
            .replace("\n", " ")
            .trim()

        // A width or height of "0" passes the digit pattern, but AdConfig then rejects it. A
        // non-numeric width or height fails to match and falls back to the default.
        return AdConfig(
            account = extractRequiredField(cleaned, ACCOUNT_PATTERN, "rp_account"),
            site = extractRequiredField(cleaned, SITE_PATTERN, "rp_site"),
            zoneSize = extractRequiredField(cleaned, ZONE_SIZE_PATTERN, "rp_zonesize"),
            adType = extractField(cleaned, AD_TYPE_PATTERN)?.let(AdRenderMode::fromValue) ?: AdRenderMode.JSONP,
            width = extractField(cleaned, WIDTH_PATTERN)?.toIntOrNull() ?: 320,
            height = extractField(cleaned, HEIGHT_PATTERN)?.toIntOrNull() ?: 50,
            keyword = extractField(cleaned, KEYWORD_PATTERN),
            inventory = extractField(cleaned, INVENTORY_PATTERN)?.let(::parseInventory),
            visitor = extractField(cleaned, VISITOR_PATTERN)?.let(::parseVisitor),
            // The unfilled template placeholder counts as no smart file
            smartFile = extractField(cleaned, SMART_FILE_PATTERN)
                ?.takeUnless { it == "[SMART FILE URL]" },
            tracking = extractField(cleaned, TRACKING_PATTERN),
            callback = extractField(cleaned, CALLBACK_PATTERN),
            supplyChain = extractField(cleaned, SUPPLY_CHAIN_PATTERN),
        )
    }

    /**
     * Yields null when none of deals, category or pos carries a quoted value. For example, {pos:
     * 1} gives no Inventory because 1 is unquoted.
     */
    private fun parseInventory(json: String): Inventory? = runCatching {
        val deals = extractJsonValue(json, "deals")
        val category = extractJsonValue(json, "category")
        val pos = extractJsonValue(json, "pos")
        if (deals != null || category != null || pos != null) {
            Inventory(
                deals = deals,
                category = category,
                pos = pos,
            )
        } else {
            null
        }
    }.getOrNull()

    private fun parseVisitor(json: String): Visitor? = runCatching {
        val gender = extractJsonValue(json, "gender")
        val age = extractJsonValue(json, "age")
        val standardFields = listOf("gender", "age")
        val customData = mutableMapOf<String, String>()
        // Keys come from the whole literal, nested ones included. Every key other than gender or
        // age that has a quoted value lands in customData. For example, {gender:"m", zone:"x"}
        // gives customData {zone=x}.
        listKeys(json).forEach { key ->
            if (key !in standardFields) {
                extractJsonValue(json, key)?.let { value ->
                    customData[key] = value
                }
            }
        }

        if (gender != null || age != null || customData.isNotEmpty()) {
            Visitor(
                gender = gender,
                age = age,
                customData = customData,
            )
        } else {
            null
        }
    }.getOrNull()

    /**
     * The thrown message names the tag variable, such as rp_account, rather than the AdConfig
     * property.
     */
    private fun extractRequiredField(input: String, pattern: Regex, fieldName: String): String {
        return extractField(input, pattern)
            ?: throw IllegalArgumentException("Required field '$fieldName' not found in script tag")
    }

    /**
     * Only the first assignment in the tag counts, and only capture group 1 is returned.
     */
    private fun extractField(input: String, pattern: Regex): String? =
        pattern.find(input)?.groupValues?.get(1)

    // Accepts double- or single-quoted values, with or without a quoted key
    private fun extractJsonValue(jsonString: String, key: String): String? {
        // The quoted-key forms are tried first. The first pattern that matches wins. Empty values
        // such as "" never match, so they read as absent.
        val patterns = listOf(
            Regex("\"$key\"\\s*:\\s*\"([^\"]+)\""),
            Regex("$key\\s*:\\s*\"([^\"]+)\""),
            Regex("\"$key\"\\s*:\\s*'([^']+)'"),
            Regex("$key\\s*:\\s*'([^']+)'"),
        )

        return patterns.firstNotNullOfOrNull { pattern ->
            pattern.find(jsonString)?.groupValues?.get(1)
        }
    }

    /**
     * Matches any word, quoted or not, that is followed by a colon. Repeated keys appear more than
     * once in the list.
     */
    private fun listKeys(jsonString: String): List<String> =
        Regex("\"?(\\w+)\"?\\s*:").findAll(jsonString).map { it.groupValues[1] }.toList()

    /**
     * Account and site accept digits only, so a non-numeric id reads as missing and parseConfig
     * throws.
     */
    private val ACCOUNT_PATTERN = Regex("rp_account\\s*=\\s*['\"](\\d+)['\"]")
    private val SITE_PATTERN = Regex("rp_site\\s*=\\s*['\"](\\d+)['\"]")
    private val ZONE_SIZE_PATTERN = Regex("rp_zonesize\\s*=\\s*['\"]([^'\"]+)['\"]")
    private val AD_TYPE_PATTERN = Regex("rp_adtype\\s*=\\s*['\"]([^'\"]+)['\"]")
    private val WIDTH_PATTERN = Regex("rp_width\\s*=\\s*['\"](\\d+)['\"]")
    private val HEIGHT_PATTERN = Regex("rp_height\\s*=\\s*['\"](\\d+)['\"]")
    private val KEYWORD_PATTERN = Regex("rp_kw\\s*=\\s*['\"]([^'\"]+)['\"]")
    /**
     * Allows one level of nested braces. {a:{b:1}} matches, but {a:{b:{c:1}}} does not, which
     * leaves the field null.
     */
    private val INVENTORY_PATTERN = Regex("rp_inventory\\s*=\\s*(\\{(?:[^{}]|\\{[^{}]*\\})*\\})")
    private val VISITOR_PATTERN = Regex("rp_visitor\\s*=\\s*(\\{(?:[^{}]|\\{[^{}]*\\})*\\})")
    private val SMART_FILE_PATTERN = Regex("rp_smartfile\\s*=\\s*['\"]([^'\"]+)['\"]")
    private val TRACKING_PATTERN = Regex("rp_tracking\\s*=\\s*['\"]([^'\"]+)['\"]")
    /**
     * The callback may be unquoted and stops at a quote, whitespace or semicolon, so rp_callback =
     * fn; yields fn.
     */
    private val CALLBACK_PATTERN = Regex("rp_callback\\s*=\\s*['\"]?([^'\"\\s;]+)['\"]?")
    private val SUPPLY_CHAIN_PATTERN = Regex("rp_schain\\s*=\\s*['\"]([^'\"]+)['\"]")
}
