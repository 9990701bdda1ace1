package com.sollavo.core.player

import android.text.TextUtils
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel

/**
 * Utils to provide some data about current playing Audio Content
 * Used by Audio Monster SDK, PlayerWrapper
 */
object DataParser {

    // Provide Cover for current playing Show
    fun getImageURL(show: ShowModel?, song: SongModel?): String? {
        // The show image takes priority; the song image is used only when the show has none.
        var imageUrl: String? = show?.imageUrl
        if (imageUrl == null && song != null) {
            imageUrl = song.imageUrl
        }
        return imageUrl
    }

    // Provide subtitle of the current playing Show
    fun getSubtitle(
        show: ShowModel?,
        song: SongModel?,
        isLive: Boolean
    ): String? {
        var subTitle: String? = null
        if (song != null) {
            // A missing artist or title is left out, so a song with neither gives empty text.
            subTitle = listOf(song.artist, song.title).filter { !it.isNullOrEmpty() }.joinToString(" - ")
        }
        // For non-live content the show summary overrides the song text; for live content it is
        // used only when no song text exists.
        if ((!isLive || TextUtils.isEmpty(subTitle)) && show != null) {
            subTitle = show.summary
            if (TextUtils.isEmpty(subTitle)) {
                subTitle = show.description
            }
        }
        if (TextUtils.isEmpty(subTitle)) {
            // Falls back to the station name when every other source is empty.
            subTitle = SollavoDataStore.getInstance().currentStationName
        }
        return subTitle
    }

    // Provide title of the current playing Show
    fun getTitle(show: ShowModel?, song: SongModel?, isLive: Boolean): String? {
        var title: String? = null
        if (song != null) {
            title = song.title
        }
        // For non-live content the show name always replaces the song title, even when the show
        // name is empty.
        if (!isLive && show != null) {
            title = show.name
        }
        if (TextUtils.isEmpty(title)) {
            title = SollavoDataStore.getInstance().currentStationName
        }
        return title
    }
}
