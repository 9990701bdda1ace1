/*
 * Shows one playback-speed choice as a TextView. The value "1.0" is replaced by a translated
 * label, and text and background colors are set from the selection state. A tap reports the raw
 * value and the position.
 */
package com.sollavo.v2.viewholder

import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.sollavo.core.utils.LocaleUtils
import com.bralevio.v2.rc.R

class SpeedViewHolder(view: View): RecyclerView.ViewHolder(view) {

    private val speedView = itemView as TextView

    fun onBind(speedValue: String, position: Int, isSelected: Boolean, itemClick: (speedValue: String, position: Int) -> Unit) {
        var value = speedValue
        // The comparison is on the exact string, so "1" or "1.00" keeps its numeric text.
        if (speedValue == "1.0") {
            value = LocaleUtils.getInstance().getString(R.string.speed_normal)
        }
        speedView.text = value
        speedView.setOnClickListener {
            // The original value is reported, not the displayed label.
            itemClick(speedValue, position)
        }

        // Both colors are set on every bind, so a recycled view does not keep the previous
        // selection styling.
        val color = if (isSelected) ContextCompat.getColor(speedView.context, R.color.accent) else ContextCompat.getColor(speedView.context, R.color.player_title)
        val bg = if (isSelected) ContextCompat.getColor(speedView.context, R.color.speed_selected_bg) else ContextCompat.getColor(speedView.context, R.color.app_bg)

        speedView.setTextColor(color)
        speedView.setBackgroundColor(bg)
    }
}
