package tech.jalvalor.core_sdk.core

/** The versions of this SDK. */
internal object SdkInfo {
    const val coreVersion = "1.2.4"
}
