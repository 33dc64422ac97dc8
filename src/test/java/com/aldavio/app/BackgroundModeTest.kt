/*
 * Checks background mode under Robolectric. The main screen's switch stores a preference and
 * starts or stops TimeLogService, and a denied notification permission rolls it back. The service
 * logs a screen-on broadcast once and ignores a second one that follows at once. Each test gets a
 * fresh activity from launch(), which also clears the database singleton, so the fields below
 * belong to that test's own activity.
 */
package com.aldavio.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.CompoundButton
import com.aldavio.app.data.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BackgroundModeTest {
    private val activity: Activity = launch()
    private val switch = activity.findViewById<CompoundButton>(R.id.switchBackground)!!
    /**
     * The file name and keys must match what the activity writes; otherwise every read falls back
     * to its default.
     */
    private val prefs = activity.getSharedPreferences("aldavio_prefs", Context.MODE_PRIVATE)

    @Test
    fun switchStartsAndStopsTheServiceOnceGranted() {
        // Granting first means the click starts the service at once, with no permission request.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        switch.performClick()
        // Each default is the opposite of the expected value, so an absent key fails the
        // assertion.
        assertTrue(prefs.getBoolean("background_enabled", false))
        // nextStartedService removes the intent it returns, so the stop check below sees only
        // later calls.
        assertEquals(TimeLogService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        switch.performClick()
        assertFalse(prefs.getBoolean("background_enabled", true))
        assertEquals(TimeLogService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
    }

    @Test
    fun deniedPermissionTurnsTheSwitchBackOff() {
        // With nothing granted, the click must request POST_NOTIFICATIONS rather than start the
        // service.
        switch.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The test plays the system's part by passing back a denial for the recorded request code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(switch.isChecked)
        assertFalse(prefs.getBoolean("background_enabled", true))
        assertEquals("Notification permission is required for background mode", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(activity).nextStartedService)
    }

    @Test
    fun serviceLogsScreenWakesWithACooldown() {
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1, which must already
        // post the foreground notification.
        val service = Robolectric.buildService(TimeLogService::class.java).create().startCommand(0, 1).get()
        val started = shadowOf(service).lastForegroundNotification
        assertEquals("aldavio_background", started.channelId)
        assertEquals("SyncroLog Active", started.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("Waiting for screen wake...", started.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name,
            shadowOf(started.contentIntent).savedIntent.component!!.className)

        val dao = AppDatabase.getInstance(service).timeLogDao()
        service.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // The insert lands off the main thread, so the test polls until Room returns one row.
        waitFor { runBlocking { dao.getAllLogsOnce() }.size == 1 }
        val log = runBlocking { dao.getAllLogsOnce() }.single()
        // The notification is read back under id 1, the id the service updates after each log.
        val shown = shadowOf(service.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("Last logged: ${log.timeWithSeconds}", shown.extras.getCharSequence(Notification.EXTRA_TEXT))

        service.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // Nothing is awaited when nothing is logged: a wrongful insert gets 200 ms to land.
        Thread.sleep(200)
        // Runs the main looper once, so any posted work finishes before the count is read.
        waitFor { true }
        assertEquals(1, runBlocking { dao.getAllLogsOnce() }.size)
    }
}
