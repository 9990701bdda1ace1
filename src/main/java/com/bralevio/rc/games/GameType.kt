package com.bralevio.rc.games

/**
 * The games the module offers; the host's games list hands one back when its tile is tapped.
 */
enum class GameType {
    /**
     * Each constant stands for one game screen of the module.
     */
    TIC_TAC_TOE, FIFTEEN
}
