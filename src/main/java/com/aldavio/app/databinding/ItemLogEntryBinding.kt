package com.aldavio.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldavio.app.R

/** View binding for item_log_entry, written by hand as no Gradle build generates it here. */
class ItemLogEntryBinding private constructor(val root: View) {
    val textTime: TextView = root.findViewById(R.id.textTime)!!
    val textDate: TextView = root.findViewById(R.id.textDate)!!
    val textPattern: TextView = root.findViewById(R.id.textPattern)!!

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemLogEntryBinding(inflater.inflate(R.layout.item_log_entry, parent, attachToParent))
    }
}
