package com.bralevio.rc.games.viewmodel

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/**
 * Coroutines launched by a view model run on the main thread, so they may set LiveData values.
 */
abstract class BaseViewModel : CoroutineScope {

    /**
     * With SupervisorJob, a failing coroutine cancels neither its siblings nor the scope.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main

    abstract fun getLocalizedString(stringID: Int): String

    /**
     * Nothing to translate unless a view model overrides it.
     */
    open fun getTranslation(view: View?) {}
}
