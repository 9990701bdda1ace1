package com.sollavo.core.player.switcher

/** What next and previous move through: the station's shows, its podcast posts, or the liked shows. */
enum class SwitchType {
    /**
     * Only SHOWS and PODCASTS have their lists loaded ahead; FAVORITES does not.
     */
    SHOWS, PODCASTS, FAVORITES
}
