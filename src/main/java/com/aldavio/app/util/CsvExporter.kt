/*
 * Writes the given TimeLog list to a new CSV file in the app cache directory and returns it: a
 * header line, then one comma-joined line per log in list order.
 */
package com.aldavio.app.util

import android.content.Context
import com.aldavio.app.data.TimeLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CsvExporter {

    fun export(context: Context, logs: List<TimeLog>): File {
        // Two exports within the same second get the same name, and the later one overwrites the
        // earlier.
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val file = File(context.cacheDir, "aldavio_export_$ts.csv")
        file.bufferedWriter().use { writer ->
            // Header
            writer.write("id,date,time,time_with_seconds,day_of_week,timestamp_epoch")
            writer.newLine()
            for (log in logs) {
                writer.write(
                    "${log.id},${log.dateStr},${log.timeStr}," +
                    "${log.timeWithSeconds},${log.dayOfWeek},${log.timestamp}"
                )
                writer.newLine()
            }
        }
        return file
    }
}
