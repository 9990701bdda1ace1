package com.sollavo.v2.game.`object`

import com.bralevio.rc.games.GameType

/**
 * A tile of the games list: its image, its title ("::key" string) and the game it opens.
 */
class GameObject(val gameImageRes: Int, val gameTitleRes: Int, val gameType: GameType)
