/*
 * Android helpers for available memory and base-36 string encoding.
 */
package `in`.mellavo.admon.util

import java.math.BigInteger

fun getAvailableMemory(): Long = AndroidDeviceUtil.getAvailableMemory()
/**
 * Signum 1 reads the UTF-8 bytes as unsigned.
 */
fun getBase36EncodedString(str: String): String = BigInteger(1, str.toByteArray()).toString(36)
