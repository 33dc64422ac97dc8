/*
 * Room queries over time_logs. Inserts and deletes suspend, and the Flow queries re-emit whenever
 * the table changes.
 */
package com.aldavio.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TimeLogDao {
    @Insert
    suspend fun insert(log: TimeLog): Long

    @Query("SELECT * FROM time_logs ORDER BY timestamp DESC")
    fun getAllLogs(): Flow<List<TimeLog>>

    /**
     * Counts logs per HH:mm minute across all dates; zero padding makes string order match time
     * order, e.g. 09:05 before 14:30.
     */
    @Query("SELECT timeStr, COUNT(*) as count FROM time_logs GROUP BY timeStr ORDER BY timeStr ASC")
    fun getFrequencies(): Flow<List<TimeFrequency>>

    @Query("DELETE FROM time_logs")
    suspend fun deleteAll()

    @Query("DELETE FROM time_logs WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT * FROM time_logs ORDER BY timestamp DESC")
    suspend fun getAllLogsOnce(): List<TimeLog>
}
