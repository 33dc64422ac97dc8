/*
 * Drives the main screen through its buttons, list rows and dialogs under Robolectric and compares
 * what it shows with the Room database. It covers the clock, logging, the history and frequency
 * lists, deleting, clearing and CSV export. Each test launches a fresh activity on an empty
 * database and seeds rows with insert(). It then waits with waitFor, because Room answers on other
 * threads while the main looper only advances when idled. rows() forces a layout so the
 * RecyclerView binds its children, and returns their visible texts for comparison.
 */
package com.aldavio.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.aldavio.app.data.AppDatabase
import com.aldavio.app.data.TimeLog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity: Activity = launch()
    /**
     * launch() has just cleared the singleton, so this builds the same instance the activity uses.
     */
    private val dao = AppDatabase.getInstance(activity).timeLogDao()

    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id)!!.performClick()
    /**
     * Advances the paused main looper's clock, running any delayed posts due within ms.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Each timestamp is the row count before the insert, so the first seeded row gets 0 and the
     * second 1. The export test relies on those values, and every row gets ":56" seconds.
     */
    private fun insert(time: String) = runBlocking {
        dao.insert(TimeLog(timestamp = dao.getAllLogsOnce().size.toLong(), dateStr = "2026-12-17",
            timeStr = time, timeWithSeconds = "$time:56", dayOfWeek = "Thursday"))
    }

    /** The rows the RecyclerView shows once laid out, each as the texts of its visible views. */
    private fun rows(): List<List<String>> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)!!
        // An exact 1080x1920 size. Without measure and layout, the RecyclerView creates no child
        // rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Every child of a row is cast to TextView, so a row holding any other view type fails
        // here.
        return (0 until list.childCount).map { row ->
            val group = list.getChildAt(row) as android.view.ViewGroup
            (0 until group.childCount).map { group.getChildAt(it) as TextView }
                .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
        }
    }

    private fun answerDialog(title: String, button: Int) {
        // The latest dialog must be an AlertDialog; its title is read through appcompat's
        // alertTitle id.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(title, dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.getButton(button).performClick()
    }

    @Test
    fun startShowsTheClockAndTheCount() {
        // The count text is singular for one entry ("1 entry") and plural otherwise, including
        // zero.
        waitFor { text(R.id.textEntryCount) == "0 entries" }
        assertTrue(text(R.id.textCurrentTime).matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        assertEquals(SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.getDefault()).format(Date()), text(R.id.textCurrentDate))
        // Blanking the time and idling one second proves that a ticker rewrites it.
        activity.findViewById<TextView>(R.id.textCurrentTime)!!.text = ""
        idleFor(1000)
        assertTrue(text(R.id.textCurrentTime).matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
    }

    @Test
    fun logAddsOneEntryAndShowsFeedback() {
        click(R.id.btnLog)
        assertEquals("Logged!", text(R.id.btnLog))
        waitFor { text(R.id.textEntryCount) == "1 entry" }
        // After 800 ms the button's "Logged!" feedback must have reverted to "Log".
        idleFor(800)
        assertEquals("Log", text(R.id.btnLog))
        click(R.id.btnLog)
        waitFor { text(R.id.textEntryCount) == "2 entries" }
        val log = runBlocking { dao.getAllLogsOnce() }.first()
        // timeStr is the first five characters of timeWithSeconds; for example, "12:34:56" gives
        // "12:34".
        assertEquals(log.timeWithSeconds.substring(0, 5), log.timeStr)
        // dateStr must equal the timestamp formatted as a local yyyy-MM-dd date.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(log.timestamp)), log.dateStr)
    }

    @Test
    fun historyShowsNewestFirstWithPatternLabels() {
        insert("10:07")
        insert("12:34")
        waitFor { rows().size == 2 }
        // 12:34 gets the label "Sequential", while 10:07 matches no rule; its label view is hidden
        // and so filtered out of the row.
        assertEquals(listOf(listOf("12:34:56", "Thursday, 2026-12-17", "Sequential"),
            listOf("10:07:56", "Thursday, 2026-12-17")), rows())
    }

    @Test
    fun longPressDeletesOnlyThatEntryAfterConfirming() {
        insert("10:07")
        insert("12:34")
        waitFor { rows().size == 2 }
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)!!
        // Child 0 is the top row, the newest entry, 12:34.
        list.getChildAt(0).performLongClick()
        // Cancelling must leave both rows in place.
        answerDialog("Delete Entry", DialogInterface.BUTTON_NEGATIVE)
        idleFor(100)
        assertEquals(2, rows().size)
        list.getChildAt(0).performLongClick()
        answerDialog("Delete Entry", DialogInterface.BUTTON_POSITIVE)
        waitFor { rows().size == 1 }
        // Only 10:07 remains, so the confirmed delete removed just the pressed row.
        assertEquals("10:07:56", rows()[0][0])
    }

    @Test
    fun frequenciesTabRanksEachMinute() {
        insert("12:34")
        insert("09:05")
        insert("12:34")
        click(R.id.btnFrequencies)
        // Each row reads rank, time and count, then a label only when one applies. 12:34 was
        // inserted twice and so shows "2x".
        val ranked = listOf(listOf("#1", "09:05", "1x"), listOf("#2", "12:34", "2x", "Sequential"))
        waitFor { rows() == ranked }
        // The inactive tab is dimmed to half alpha, and the active one is fully opaque.
        assertEquals(0.5f, activity.findViewById<View>(R.id.btnHistory)!!.alpha)
        assertEquals(1f, activity.findViewById<View>(R.id.btnFrequencies)!!.alpha)
        click(R.id.btnHistory)
        // Back on history there are three rows, one per entry, including the repeated 12:34.
        waitFor { rows().size == 3 }
        assertEquals(1f, activity.findViewById<View>(R.id.btnHistory)!!.alpha)
    }

    @Test
    fun clearAllEmptiesTheListOnlyWhenConfirmed() {
        insert("10:07")
        waitFor { text(R.id.textEntryCount) == "1 entry" }
        click(R.id.btnClear)
        answerDialog("Clear All Data", DialogInterface.BUTTON_NEGATIVE)
        idleFor(100)
        assertEquals("1 entry", text(R.id.textEntryCount))
        click(R.id.btnClear)
        answerDialog("Clear All Data", DialogInterface.BUTTON_POSITIVE)
        // The count is set at once, while the list's diff finishes on another thread.
        waitFor { text(R.id.textEntryCount) == "0 entries" && rows().isEmpty() }
        assertEquals("All entries cleared", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun exportSharesACsvOfAllEntriesNewestFirst() {
        insert("10:07")
        insert("12:34")
        click(R.id.btnExport)
        // Export reads the database off the main thread, so the test polls until the chooser is
        // started.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Export SyncroLog CSV", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/csv", send.type)
        // The receiving app needs a read grant to open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.aldavio.app.fileprovider", uri.authority)
        // single() fails if no export file, or more than one, matches the expected name pattern.
        val file = activity.cacheDir.listFiles()!!.single { it.name.matches(Regex("aldavio_export_\\d{8}_\\d{6}\\.csv")) }
        // Ids 2 and 1 come from the empty database's generated keys, and the last column carries
        // the timestamps 1 and 0 set by insert().
        assertEquals(listOf("id,date,time,time_with_seconds,day_of_week,timestamp_epoch",
            "2,2026-12-17,12:34,12:34:56,Thursday,1", "1,2026-12-17,10:07,10:07:56,Thursday,0"), file.readLines())
    }

    @Test
    fun exportWithNoEntriesOnlyToasts() {
        click(R.id.btnExport)
        waitFor { ShadowToast.getTextOfLatestToast() == "No entries to export" }
        assertNull(shadowOf(activity).nextStartedActivity)
        // orEmpty treats a null directory listing as no files.
        assertTrue(activity.cacheDir.listFiles().orEmpty().none { it.name.endsWith(".csv") })
    }
}
