/*
 * Runs as a foreground service that records screen-on events as rows in the Room database, at most
 * one per minute, and shows the last recorded time in its ongoing notification. onCreate sets up
 * the notification channel and registers the screen receiver. onStartCommand moves the service to
 * the foreground. Each screen-on goes to onScreenOn, which checks the cooldown, builds a TimeLog,
 * inserts it on an IO coroutine and reposts the notification. onDestroy unregisters the receiver
 * and cancels the scope, which abandons any insert still running.
 */
package com.aldavio.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.aldavio.app.data.AppDatabase
import com.aldavio.app.data.TimeLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TimeLogService : Service() {

    companion object {
        const val NOTIFICATION_ID = 1
        const val CHANNEL_ID = "aldavio_background"
        const val COOLDOWN_MS = 60_000L
        const val PREF_NAME = "aldavio_prefs"
        const val PREF_BG_ENABLED = "background_enabled"
    }

    /**
     * Starting at 0 means the first screen-on always passes the cooldown check.
     */
    private var lastLogTimestamp = 0L
    /**
     * SupervisorJob keeps one failed insert from cancelling the scope for later inserts.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_ON) {
                onScreenOn()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // The receiver exists only while the service does, and onDestroy must unregister it.
        registerReceiver(screenReceiver, IntentFilter(Intent.ACTION_SCREEN_ON))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start command resets the text to the waiting message until the next logged event;
        // START_STICKY asks the system to recreate the service after killing it.
        startForeground(NOTIFICATION_ID, buildNotification(null))
        return START_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(screenReceiver)
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun onScreenOn() {
        val now = System.currentTimeMillis()
        // Skipped events do not move the timestamp, so the gap is measured from the last logged
        // event: logged at 10:00:00, skipped at 10:00:45 (45000 < 60000), logged again at 10:01:00
        // (exactly 60000).
        if (now - lastLogTimestamp < COOLDOWN_MS) return

        // Set before the insert is launched, so the cooldown holds even if the insert later fails.
        lastLogTimestamp = now
        val date = Date(now)
        val log = TimeLog(
            timestamp = now,
            dateStr = fmt("yyyy-MM-dd", date),
            timeStr = fmt("HH:mm", date),
            timeWithSeconds = fmt("HH:mm:ss", date),
            dayOfWeek = fmt("EEEE", date)
        )

        // The insert runs asynchronously, and the notification below updates without waiting for
        // it.
        scope.launch {
            AppDatabase.getInstance(this@TimeLogService).timeLogDao().insert(log)
        }

        // Update the persistent notification to show the last logged time
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, buildNotification(log.timeWithSeconds))
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Background Logging",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows when SyncroLog is recording screen-wake events"
            setShowBadge(false)
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    private fun buildNotification(lastTime: String?): Notification {
        val tapIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val text = if (lastTime != null) "Last logged: $lastTime" else "Waiting for screen wake..."
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("SyncroLog Active")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentIntent(tapIntent)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    /**
     * Uses the device locale, so the EEEE weekday name is in the device's language.
     */
    private fun fmt(pattern: String, date: Date) =
        SimpleDateFormat(pattern, Locale.getDefault()).format(date)
}
