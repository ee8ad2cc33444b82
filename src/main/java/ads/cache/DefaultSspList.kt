package ads.cache

import java.util.Locale

/** The SSP adapters the SDK looks for, and the default lists derived from them. */
internal object DefaultSspList {
    /** Adapter classes, found by reflection; an adapter that is not bundled is skipped. */
    val sspClassNames = listOf(
        "tech.jalvalor.s3.ZZS3",
        "tech.jalvalor.s3.ZZS17",
        "tech.jalvalor.s14.ZZS18",
        "tech.jalvalor.s5.ZZS12",
        "tech.jalvalor.s10.ZZS10",
        "tech.jalvalor.s13.ZZS13",
    )

    /** Names of those SSPs ("3", "17", ...): every one may load when memory and threads allow. */
    val sspList: List<String> = sspClassNames.map { it.substringAfterLast(".ZZS") }

    /** The ISO country codes, lower case, that a country update is checked against. */
    val list: List<String> = Locale.getISOCountries().map { it.lowercase() }
}
