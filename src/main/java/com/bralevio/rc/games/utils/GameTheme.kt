package com.bralevio.rc.games.utils

import com.bralevio.rc.games.R

/**
 * Colour and style resources of the game screens. The colours are resource ids, not colour values.
 */
class GameTheme {

    /**
     * This is a colour resource id; resolve it through a context before use.
     */
    fun obtainFiledColor(): Int = R.color.game_field_color

    fun obtainBackgroundColor(): Int = R.color.game_background_color

    fun requestDialogStyle(): Int = R.style.GameDialogTheme
}
