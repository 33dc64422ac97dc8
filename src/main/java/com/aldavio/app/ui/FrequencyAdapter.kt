/*
 * Shows a ranked list of TimeFrequency entries in a RecyclerView: the time, its count with an x
 * suffix, a 1-based rank and an optional pattern label from PatternDetector. ListAdapter diffs
 * each submitted list through DIFF, so callers only submit lists and never notify changes by hand.
 */
package com.aldavio.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.aldavio.app.data.TimeFrequency
import com.aldavio.app.databinding.ItemFrequencyBinding

class FrequencyAdapter : ListAdapter<TimeFrequency, FrequencyAdapter.ViewHolder>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<TimeFrequency>() {
            // Rows are matched by timeStr alone, so a changed count for the same time rebinds the
            // existing row instead of replacing it.
            override fun areItemsTheSame(oldItem: TimeFrequency, newItem: TimeFrequency) = oldItem.timeStr == newItem.timeStr
            override fun areContentsTheSame(oldItem: TimeFrequency, newItem: TimeFrequency) = oldItem == newItem
        }
    }

    inner class ViewHolder(val binding: ItemFrequencyBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemFrequencyBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val freq = getItem(position)
        holder.binding.textTime.text = freq.timeStr
        holder.binding.textCount.text = "${freq.count}x"
        // Rank comes from list position, e.g. position 0 shows #1, so it follows the order the
        // caller submits.
        holder.binding.textRank.text = "#${position + 1}"

        val pattern = PatternDetector.detect(freq.timeStr)
        if (pattern != null) {
            holder.binding.textPattern.text = pattern
            holder.binding.textPattern.visibility = View.VISIBLE
        } else {
            // Visibility is set in both branches because a recycled holder keeps the label state
            // of its previous item.
            holder.binding.textPattern.visibility = View.GONE
        }
    }
}
