package com.sollavo.core.player.switcher

import com.sollavo.core.clients.DataStore
import com.sollavo.core.models.PostsModel
import com.sollavo.core.models.ShowsModel
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Waits for the data store's next model of type [T] and resumes the waiting switch with it, or with null when a
 * load fails; it resumes once, whatever comes later.
 */
open class ModelListener<T>(private val continuation: Continuation<T?>, private val type: Class<T>) :
    DataStore.ModelsListener {

    /**
     * Guards the single resume, since a continuation must be resumed only once.
     */
    private var resumed = false

    override fun onModelFetched(key: String, model: Any) {
        // Models of other types from the same data store are ignored, and the listener keeps
        // waiting.
        if (type.isInstance(model)) finish(type.cast(model))
    }

    /**
     * Any failed load ends the wait with null, even a load under another key.
     */
    override fun onModelFetchFailed(key: String, error: Throwable) = finish(null)

    private fun finish(model: T?) {
        if (!resumed) {
            resumed = true
            continuation.resume(model)
        }
    }
}

/** Waits for the podcast posts. */
class PodcastPostsListener(continuation: Continuation<PostsModel?>) :
    ModelListener<PostsModel>(continuation, PostsModel::class.java)

/** Waits for the shows. */
class ShowsListener(continuation: Continuation<ShowsModel?>) :
    ModelListener<ShowsModel>(continuation, ShowsModel::class.java)
