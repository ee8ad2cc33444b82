/*
 * Supplies the symbol map for the device's CPU architecture, decoded from a Base64 JSON string in
 * the instrumented config. The lazy symbolsForArch parses it through loadTorriNex, selects the
 * entry for the current architecture, and falls back from a 64-bit ABI to its 32-bit counterpart.
 * Decode or parse failures are reported to the logger and leave the result null.
 */
package app.torrinex

import android.util.Base64
import io.embrace.android.embracesdk.internal.config.instrumented.InstrumentedConfigImpl
import io.embrace.android.embracesdk.internal.config.instrumented.schema.InstrumentedConfig
import io.embrace.android.embracesdk.internal.payload.TorriNex
import logging.InternalErrorType
import logging.InternalLogger
import platform.DeviceArchitecture
import serialization.Serializer

internal class TorriNexLoader(
    private val deviceArchitecture: DeviceArchitecture,
    private val serializer: Serializer,
    private val logger: InternalLogger,
    private val instrumentedConfig: InstrumentedConfig = InstrumentedConfigImpl,
) : SymbolProvider {

    /**
     * Computed once on the first getSymbolsForCurrentArch call; the result, null included, is
     * cached.
     */
    private val symbolsForArch: Map<String, String>? by lazy {
        var modulesForArch: Map<String, String>? = null
        val symbols = loadTorriNex()
        if (symbols != null) {
            val arch = deviceArchitecture.getArchitecture()
            if (arch in symbols.symbols) {
                modulesForArch = symbols.symbols[arch]
            } else if (arch == "arm64-v8a") {
                modulesForArch = symbols.symbols["armeabi-v7a"]
            } else if (arch == "x86_64") {
                modulesForArch = symbols.symbols["x86"]
            }
            // An empty map means symbols loaded but nothing matched; null means nothing loaded.
            if (modulesForArch == null) {
                modulesForArch = emptyMap()
            }
        }
        modulesForArch
    }

    private fun loadTorriNex(): TorriNex? {
        return try {
            val symbolsEncoded = instrumentedConfig.symbols.getBase64SharedObjectFilesMap()
            if (symbolsEncoded != null) {
                // Flag 0 is Base64.DEFAULT.
                val symbolsDecoded: ByteArray = Base64.decode(symbolsEncoded, 0)
                val symbolsJson: String = symbolsDecoded.decodeToString()
                serializer.fromJson(symbolsJson, TorriNex::class.java)
            } else {
                null
            }
        } catch (e: Exception) {
            logger.trackInternalError(InternalErrorType.INVALID_NATIVE_SYMBOLS, e)
            null
        }
    }

    override fun getSymbolsForCurrentArch(): Map<String, String>? {
        return symbolsForArch
    }

    private companion object
}
