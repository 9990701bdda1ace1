package com.sollavo.core.player.playback

/** The player that plays: ExoPlayer on the phone, or the cast device's. */
enum class PlayerType {
    /**
     * Only two players exist; a when over this type needs a branch for each.
     */
    EXO_PLAYER, CAST_PLAYER
}
