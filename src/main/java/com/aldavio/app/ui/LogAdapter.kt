/*
 * Lists TimeLog entries in a RecyclerView, each row showing the time with seconds, the weekday and
 * date, and an optional pattern label. DIFF keys rows on id, and a long press on a row passes that
 * row's TimeLog to the onLongClick callback supplied by the owner.
 */
package com.aldavio.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.aldavio.app.data.TimeLog
import com.aldavio.app.databinding.ItemLogEntryBinding

/**
 * The callback receives the bound TimeLog itself rather than a position.
 */
class LogAdapter(private val onLongClick: (TimeLog) -> Unit) :
    ListAdapter<TimeLog, LogAdapter.ViewHolder>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<TimeLog>() {
            override fun areItemsTheSame(oldItem: TimeLog, newItem: TimeLog) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: TimeLog, newItem: TimeLog) = oldItem == newItem
        }
    }

    inner class ViewHolder(val binding: ItemLogEntryBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemLogEntryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val log = getItem(position)
        holder.binding.textTime.text = log.timeWithSeconds
        holder.binding.textDate.text = "${log.dayOfWeek}, ${log.dateStr}"

        // Detection uses timeStr; detect returns null unless the string splits into exactly two
        // parts on ':', and e.g. 11:11 gives Repeating.
        val pattern = PatternDetector.detect(log.timeStr)
        if (pattern != null) {
            holder.binding.textPattern.text = pattern
            holder.binding.textPattern.visibility = View.VISIBLE
        } else {
            holder.binding.textPattern.visibility = View.GONE
        }

        // The listener is replaced on each bind so a recycled holder reports its current log;
        // returning true consumes the press.
        holder.itemView.setOnLongClickListener {
            onLongClick(log)
            true
        }
    }
}
