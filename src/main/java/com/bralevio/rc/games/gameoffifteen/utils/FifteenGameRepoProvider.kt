/*
 * Builds the fifteen-game repo from the logic, theme and localization held in the DI container.
 * The module runs it once, as a singleton creator.
 */
package com.bralevio.rc.games.gameoffifteen.utils

import com.bralevio.rc.games.gameoffifteen.data.logic.FifteenGameLogic
import com.bralevio.rc.games.gameoffifteen.data.repo.FifteenGameRepo
import com.bralevio.rc.games.utils.GameTheme
import com.bralevio.rc.games.utils.LocalizationString
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

internal object FifteenGameRepoProvider : (NoArgBindingDI<out Any>) -> FifteenGameRepo {
    override fun invoke(binding: NoArgBindingDI<out Any>): FifteenGameRepo {
        // Resolves the logic singleton from this module. Theme and localization must be bound
        // elsewhere in the container, or the lookup fails.
        val logic: FifteenGameLogic = binding.instance()
        val theme: GameTheme = binding.instance()
        val localization: LocalizationString = binding.instance()
        return FifteenGameRepo(logic, theme, localization)
    }
}
