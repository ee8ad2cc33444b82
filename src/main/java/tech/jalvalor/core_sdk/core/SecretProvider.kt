package tech.jalvalor.core_sdk.core

/**
 * Gives the key that GAM parameters are decrypted with. The shipped build assembles it from
 * hidden strings; no key is made here, so [Key.z] gives none and decryption takes its failure
 * branch (the parameters stay as they are and the failure is reported).
 */
internal object SecretProvider {
    val a = Key

    object Key {
        fun z(): String = ""
    }
}
