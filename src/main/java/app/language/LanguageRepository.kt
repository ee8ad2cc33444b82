/*
 * Fetches the languages available for a setting and data point through the base repository's HTTP
 * resolution, then builds a LanguagesResult from the parsed body, the response location and
 * whether the data came from the API. getPathSegment gives the base repository its path segment.
 */
package app.language

import app.cache.EtagCacheStorage
import app.language.api.LanguageApi
import app.language.model.LanguagesResult
import app.logging.Logger
import app.network.NetworkStrategy
import app.repository.BaseRepository
import app.serialization.JsonParser
import app.serialization.json
import com.usercentrics.sdk.v2.language.data.LanguageData

class LanguageRepository(
    private val languageApi: LanguageApi,
    private val jsonParser: JsonParser,
    logger: Logger,
    etagCacheStorage: EtagCacheStorage,
    networkStrategy: NetworkStrategy
) : BaseRepository(logger, etagCacheStorage, networkStrategy), LanguageFetcher {

    private fun parseLanguageData(body: String): LanguageData {
        return json.decodeFromString<LanguageData>(body)
    }

    override fun getPathSegment(): String {
        return "languages"
    }

    override suspend fun fetchAvailableLanguages(
        settingId: String,
        dataPointId: String,
        forceRefresh: Boolean
    ): LanguagesResult {
        // forceRefresh goes to resolveHttp2 too; the lambda makes the actual request with the base
        // repository's apiHeaders.
        return resolveHttp2(forceRefresh) {
            languageApi.getAvailableLanguages(settingId, dataPointId, apiHeaders)
        }.let {
            LanguagesResult(
                parseLanguageData(it.body).languagesAvailable,
                it.parseLocation(),
                // A forced refresh always counts as loaded from the API
                forceRefresh || shouldLoadFromApi(it.statusCode)
            )
        }
    }
}
