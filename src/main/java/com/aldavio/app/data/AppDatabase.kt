/*
 * Provides one Room database per process holding the time_logs table. It is built lazily from the
 * application context, so no activity or service is kept alive.
 */
package com.aldavio.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [TimeLog::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun timeLogDao(): TimeLogDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked locking: the volatile read is the fast path, and the check inside
         * synchronized stops two racing threads from both building the database.
         */
        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "aldavio.db"
                ).build().also { INSTANCE = it }
            }
    }
}
