/*
 * Inflates activity_main and looks up each of its views once, so callers reach them as typed
 * properties instead of repeated findViewById calls. The private constructor means inflate is the
 * only way to build one, and the binding keeps the inflated root.
 */
package com.aldavio.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aldavio.app.R

/** View binding for activity_main, written by hand as no Gradle build generates it here. */
class ActivityMainBinding private constructor(val root: View) {
    /**
     * Each lookup runs once, during construction. The `!!` makes a missing id fail here with a
     * NullPointerException rather than at first use.
     */
    val textCurrentTime: TextView = root.findViewById(R.id.textCurrentTime)!!
    val textCurrentDate: TextView = root.findViewById(R.id.textCurrentDate)!!
    val btnLog: Button = root.findViewById(R.id.btnLog)!!
    val btnHistory: Button = root.findViewById(R.id.btnHistory)!!
    val btnFrequencies: Button = root.findViewById(R.id.btnFrequencies)!!
    val btnExport: Button = root.findViewById(R.id.btnExport)!!
    val btnClear: Button = root.findViewById(R.id.btnClear)!!
    val switchBackground: CompoundButton = root.findViewById(R.id.switchBackground)!!
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)!!
    val textEntryCount: TextView = root.findViewById(R.id.textEntryCount)!!

    companion object {
        /**
         * Inflating with no parent returns the root unattached. Its layout_ attributes then stay
         * unapplied until something adds it to a parent.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
