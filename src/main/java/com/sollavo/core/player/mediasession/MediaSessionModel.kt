/*
 * Holds mutable media metadata; every field is nullable except duration, which defaults to 0.
 */
package com.sollavo.core.player.mediasession

data class MediaSessionModel(
    var title: String? = null,
    var subtitle: String? = null,
    var description: String? = null,
    var artist: String? = null,
    var imageUrl: String? = null,
    var duration: Long = 0
)
