package `in`.mellavo.admon

/** Raised when the UID 2.0 identity cannot be set up. */
class UIDInitializationException(message: String) : Exception(message)
