/*
 * Inflates one item_frequency row and keeps its four text views, so the row can be refilled
 * without searching its view tree again.
 */
package com.aldavio.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldavio.app.R

/** View binding for item_frequency, written by hand as no Gradle build generates it here. */
class ItemFrequencyBinding private constructor(val root: View) {
    val textTime: TextView = root.findViewById(R.id.textTime)!!
    val textCount: TextView = root.findViewById(R.id.textCount)!!
    val textRank: TextView = root.findViewById(R.id.textRank)!!
    val textPattern: TextView = root.findViewById(R.id.textPattern)!!

    companion object {
        /**
         * A non-null parent only supplies layout params for the row's root. With attachToParent
         * true, the inflater would return the parent instead, and every lookup below would search
         * the parent.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemFrequencyBinding(inflater.inflate(R.layout.item_frequency, parent, attachToParent))
    }
}
