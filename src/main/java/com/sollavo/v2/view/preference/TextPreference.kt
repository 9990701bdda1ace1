/*
 * Preference row that also shows a value string, in a TextView found inside the widget frame. The
 * setter stores the string and updates the view if one is bound. Binding looks up the view again
 * and reapplies the stored value.
 */
package com.sollavo.v2.view.preference

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import com.bralevio.v2.rc.R

class TextPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): Preference(context, attrs, defStyleAttr) {

    private var textValue: TextView? = null
    var valueText = ""
        set(value) {
            // Before the first bind, `textValue` is null, so only the stored field keeps the value
            // until binding.
            textValue?.text = value
            field = value
        }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        textValue = holder.itemView.findViewById<LinearLayout>(android.R.id.widget_frame)?.findViewById(R.id.preference_value)
        textValue?.text = valueText
        super.onBindViewHolder(holder)
    }
}
