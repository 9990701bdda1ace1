/*
 * Builds a fifteen-game view model around the repo from DI. The module's factory binding runs it
 * on every lookup.
 */
package com.bralevio.rc.games.gameoffifteen.utils

import com.bralevio.rc.games.gameoffifteen.data.repo.FifteenGameRepo
import com.bralevio.rc.games.gameoffifteen.viewmodel.FifteenGameViewModel
import org.kodein.di.bindings.BindingDI
import org.kodein.di.instance

internal object FifteenGameViewModelProvider :  (BindingDI<out Any>, Any) -> FifteenGameViewModel {
    // The factory argument is not used.
    override fun invoke(binding: BindingDI<out Any>, arg: Any): FifteenGameViewModel {
        // The repo is a singleton, so every view model built here uses the same repo instance.
        val repo: FifteenGameRepo = binding.instance()
        return FifteenGameViewModel(repo)
    }
}
