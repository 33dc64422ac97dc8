/*
 * One screen-wake record in time_logs; an id of 0 lets Room assign the key, and the string columns
 * are derived from timestamp.
 */
package com.aldavio.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "time_logs")
data class TimeLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long,
    val dateStr: String,        // "yyyy-MM-dd"
    val timeStr: String,        // "HH:mm"
    val timeWithSeconds: String,// "HH:mm:ss"
    val dayOfWeek: String       // "EEEE"
)
