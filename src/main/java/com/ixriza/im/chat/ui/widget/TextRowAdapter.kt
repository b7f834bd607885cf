/*
 * Shows a list of strings, one per row, and reports row taps by index; assigning rows replaces the
 * whole list and redraws every row.
 */
package com.ixriza.im.chat.ui.widget

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows of one text each (android's simple_list_item_1); a tap hands the row's index on.
 */
class TextRowAdapter(private val onClick: (Int) -> Unit = {}) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var rows: List<String> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = rows[position]
        // The index is read at tap time, so it follows moves made since binding; it is
        // RecyclerView.NO_POSITION (-1) once the row has left the adapter.
        holder.itemView.setOnClickListener { onClick(holder.bindingAdapterPosition) }
    }

    override fun getItemCount(): Int = rows.size
}
