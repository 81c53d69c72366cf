/*
 * Converts hex text to bytes and back, two characters per byte; RSAUtil uses it to decode stored
 * ciphertext.
 */
package com.velnoro.vehcheckpda.util

object StringByteUtil {

    internal fun convertHexString(ss: String): ByteArray {
        // Integer division drops an odd last character, and a non-hex pair makes parseInt throw.
        val digest = ByteArray(ss.length / 2)
        for (i in digest.indices) {
            val byteString = ss.substring(2 * i, 2 * i + 2)
            val byteValue = Integer.parseInt(byteString, 16)
            digest[i] = byteValue.toByte()
        }

        return digest
    }

    internal fun toHexString(b: ByteArray): String {
        val sb = StringBuilder()
        for (byteTemp in b) {
            // Masking with 0xFF avoids sign extension, and a leading zero pads single digits, so
            // 10 gives 0a.
            val hex = Integer.toHexString(0xFF and byteTemp.toInt())
            if (hex.length < 2) sb.append(0)
            sb.append(hex)
        }
        return sb.toString()
    }
}
