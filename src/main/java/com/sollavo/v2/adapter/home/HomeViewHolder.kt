package com.sollavo.v2.adapter.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A row or tile of the home page; a tap on it goes to handleClick.
 */
abstract class HomeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    init {
        // Set once, at creation. Every tap on the row goes to handleClick, whatever the row was
        // last bound to.
        itemView.setOnClickListener { handleClick(it) }
    }

    abstract fun onBindView(position: Int)

    abstract fun handleClick(v: View)
}
