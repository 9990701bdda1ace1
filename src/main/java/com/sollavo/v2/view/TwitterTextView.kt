package com.sollavo.v2.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view that can drop the formatting (spans) of the text it is given.
 */
class TwitterTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    private var suppressFormatting = false

    fun setSuppressFormatting(suppress: Boolean) {
        suppressFormatting = suppress
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        // toString drops the spans; a null text stays null.
        super.setText(if (suppressFormatting) text?.toString() else text, type)
    }
}
