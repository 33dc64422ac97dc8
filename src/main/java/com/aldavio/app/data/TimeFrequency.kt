/*
 * One grouped result: an HH:mm time and how many logs share it.
 */
package com.aldavio.app.data

data class TimeFrequency(
    val timeStr: String,
    val count: Int
)
