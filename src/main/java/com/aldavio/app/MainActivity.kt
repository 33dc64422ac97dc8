/*
 * Runs the app's single screen: a live clock, a button that stores the current time as a log
 * entry, a list that switches between entries and frequency rows, CSV export with sharing, a
 * clear-all action, and a switch that starts or stops TimeLogService. All reads and writes go
 * through the DAO from AppDatabase inside lifecycleScope coroutines, and two Flow collectors push
 * each emitted result into the adapters. The "background_enabled" preference is shared by the
 * switch setup, onResume and the enable and disable helpers, so the switch shows the stored
 * choice.
 */
package com.aldavio.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.aldavio.app.data.AppDatabase
import com.aldavio.app.data.TimeLog
import com.aldavio.app.databinding.ActivityMainBinding
import com.aldavio.app.ui.FrequencyAdapter
import com.aldavio.app.ui.LogAdapter
import com.aldavio.app.util.CsvExporter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var db: AppDatabase
    private lateinit var logAdapter: LogAdapter
    private lateinit var frequencyAdapter: FrequencyAdapter
    /**
     * Lazy because getSharedPreferences needs an attached Context, which the activity only has
     * from onCreate on.
     */
    private val prefs by lazy { getSharedPreferences("aldavio_prefs", Context.MODE_PRIVATE) }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every 1000 ms, so once posted it keeps ticking until removeCallbacks drops
     * it; onResume starts it and onPause stops it.
     */
    private val clockTick = object : Runnable {
        override fun run() {
            updateClock()
            handler.postDelayed(this, 1000)
        }
    }

    // Track which tab is showing
    private var showingHistory = true

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. On denial, unchecking the switch fires its change listener with
     * false, which runs disableBackgroundMode and writes false to the preference.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            enableBackgroundMode()
        } else {
            binding.switchBackground.isChecked = false
            Toast.makeText(this, "Notification permission is required for background mode", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Order matters: binding must exist before any setup touches views, and db plus both lateinit
     * adapters must be set before observeData starts submitting lists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        db = AppDatabase.getInstance(this)
        setupAdapters()
        setupButtons()
        setupBackgroundToggle()
        observeData()
    }

    override fun onResume() {
        super.onResume()
        // post runs the tick on the next loop pass, so the clock fills in right away instead of
        // after one second.
        handler.post(clockTick)
        // Sync switch state on resume
        binding.switchBackground.isChecked = prefs.getBoolean("background_enabled", false)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(clockTick)
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  CLOCK
    // ─────────────────────────────────────────────────────────────────────────

    private fun updateClock() {
        val now = Date()
        binding.textCurrentTime.text = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(now)
        binding.textCurrentDate.text = SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.getDefault()).format(now)
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  ADAPTERS
    // ─────────────────────────────────────────────────────────────────────────

    private fun setupAdapters() {
        // The click callback only asks for confirmation; the row is removed by id, and the list
        // refreshes when the observed logs flow emits again.
        logAdapter = LogAdapter { log ->
            AlertDialog.Builder(this)
                .setTitle("Delete Entry")
                .setMessage("Remove this log entry?")
                .setPositiveButton("Delete") { _, _ ->
                    lifecycleScope.launch { db.timeLogDao().delete(log.id) }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        frequencyAdapter = FrequencyAdapter()

        // Starts on the history adapter, matching the initial showingHistory value of true.
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            addItemDecoration(DividerItemDecoration(this@MainActivity, DividerItemDecoration.VERTICAL))
            adapter = logAdapter
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  BUTTONS
    // ─────────────────────────────────────────────────────────────────────────

    private fun setupButtons() {
        binding.btnLog.setOnClickListener { logCurrentTime() }
        binding.btnHistory.setOnClickListener { switchTab(true) }
        binding.btnFrequencies.setOnClickListener { switchTab(false) }
        binding.btnExport.setOnClickListener { exportCsv() }

        binding.btnClear.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Clear All Data")
                .setMessage("This will permanently delete all log entries. Are you sure?")
                .setPositiveButton("Clear All") { _, _ ->
                    lifecycleScope.launch {
                        // The toast comes after deleteAll returns, so it is not shown if the
                        // delete throws.
                        db.timeLogDao().deleteAll()
                        runOnUiThread { Toast.makeText(this@MainActivity, "All entries cleared", Toast.LENGTH_SHORT).show() }
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  BACKGROUND TOGGLE
    // ─────────────────────────────────────────────────────────────────────────

    private fun setupBackgroundToggle() {
        binding.switchBackground.isChecked = prefs.getBoolean("background_enabled", false)
        // On API 33 and above without POST_NOTIFICATIONS, this only requests the permission and
        // returns. The switch stays checked while the preference is unchanged until the launcher
        // callback decides.
        binding.switchBackground.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(
                            this, Manifest.permission.POST_NOTIFICATIONS
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        return@setOnCheckedChangeListener
                    }
                }
                enableBackgroundMode()
            } else {
                disableBackgroundMode()
            }
        }
    }

    private fun enableBackgroundMode() {
        // The preference is written before the service call, so a later onResume shows the chosen
        // state even if the service does not start.
        prefs.edit().putBoolean("background_enabled", true).apply()
        ContextCompat.startForegroundService(this, Intent(this, TimeLogService::class.java))
    }

    private fun disableBackgroundMode() {
        prefs.edit().putBoolean("background_enabled", false).apply()
        stopService(Intent(this, TimeLogService::class.java))
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  LOGGING
    // ─────────────────────────────────────────────────────────────────────────

    private fun logCurrentTime() {
        // One Date feeds every field, so the epoch timestamp and all formatted strings describe
        // the same instant; at 14:05:09, timeStr is "14:05" and timeWithSeconds is "14:05:09".
        val now = Date()
        val log = TimeLog(
            timestamp   = now.time,
            dateStr     = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now),
            timeStr     = SimpleDateFormat("HH:mm", Locale.getDefault()).format(now),
            timeWithSeconds = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(now),
            dayOfWeek   = SimpleDateFormat("EEEE", Locale.getDefault()).format(now)
        )
        lifecycleScope.launch { db.timeLogDao().insert(log) }

        // Visual feedback
        binding.btnLog.text = getString(R.string.logged_feedback)
        // onPause removes only clockTick, so this revert still runs after 800 ms even if the
        // screen is paused in between.
        handler.postDelayed({ binding.btnLog.text = getString(R.string.log_button) }, 800)
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  TAB SWITCHING
    // ─────────────────────────────────────────────────────────────────────────

    private fun switchTab(history: Boolean) {
        showingHistory = history
        if (history) {
            // Swapping the adapter shows current data at once, because observeData keeps
            // submitting lists to both adapters whichever one is attached. The alpha values dim
            // the button of the tab that is not showing.
            binding.recyclerView.adapter = logAdapter
            binding.btnHistory.alpha = 1f
            binding.btnFrequencies.alpha = 0.5f
        } else {
            binding.recyclerView.adapter = frequencyAdapter
            binding.btnHistory.alpha = 0.5f
            binding.btnFrequencies.alpha = 1f
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  DATA OBSERVATION
    // ─────────────────────────────────────────────────────────────────────────

    private fun observeData() {
        // Each flow runs in its own coroutine so neither collector blocks the other; collectLatest
        // drops an unfinished block when a newer list arrives.
        lifecycleScope.launch {
            db.timeLogDao().getAllLogs().collectLatest { logs ->
                logAdapter.submitList(logs)
                // The count selects the plural form and also fills the format argument, so 1 entry
                // uses the "one" form with the number 1.
                binding.textEntryCount.text = resources.getQuantityString(R.plurals.entry_count, logs.size, logs.size)
            }
        }
        lifecycleScope.launch {
            db.timeLogDao().getFrequencies().collectLatest { freq ->
                frequencyAdapter.submitList(freq)
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  CSV EXPORT
    // ─────────────────────────────────────────────────────────────────────────

    private fun exportCsv() {
        lifecycleScope.launch {
            // Uses a one-time read instead of the flow, so the export reflects the table at tap
            // time. An empty result stops before any file is written.
            val logs = db.timeLogDao().getAllLogsOnce()
            if (logs.isEmpty()) {
                runOnUiThread { Toast.makeText(this@MainActivity, "No entries to export", Toast.LENGTH_SHORT).show() }
                return@launch
            }
            val file = CsvExporter.export(this@MainActivity, logs)
            runOnUiThread { shareCsvFile(file) }
        }
    }

    private fun shareCsvFile(file: File) {
        // The authority must match the FileProvider declared for the app and the file must sit
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "SyncroLog Export")
            // Without this flag the receiving app cannot open the content URI, since the file
            // stays private to this app.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser lets the user pick any app that accepts text/csv, and the pick is not saved
        // as a default.
        startActivity(Intent.createChooser(intent, "Export SyncroLog CSV"))
    }
}
