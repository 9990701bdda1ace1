/*
 * Creates the fifteen-game logic with no dependencies, as the creator of the module's singleton
 * binding.
 */
package com.bralevio.rc.games.gameoffifteen.utils

import com.bralevio.rc.games.gameoffifteen.data.logic.FifteenGameLogic
import org.kodein.di.bindings.NoArgBindingDI

internal object FifteenGameLogicProvider : (NoArgBindingDI<out Any>) -> FifteenGameLogic {
    override fun invoke(binding: NoArgBindingDI<out Any>): FifteenGameLogic = FifteenGameLogic()
}
