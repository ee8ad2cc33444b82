package `in`.mellavo.admon.constants

/** The mediation's constants stand in AdsSdkConstants. */
typealias MediationConstants = `in`.mellavo.admon.AdsSdkConstants
