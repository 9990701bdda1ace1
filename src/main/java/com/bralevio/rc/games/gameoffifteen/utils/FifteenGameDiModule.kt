/*
 * Registers the fifteen-game bindings on a Kodein builder. Logic and repo are shared singletons,
 * and the view model is rebuilt on each factory lookup.
 */
package com.bralevio.rc.games.gameoffifteen.utils

import com.bralevio.rc.games.gameoffifteen.data.logic.FifteenGameLogic
import com.bralevio.rc.games.gameoffifteen.data.repo.FifteenGameRepo
import com.bralevio.rc.games.gameoffifteen.viewmodel.FifteenGameViewModel
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.factory
import org.kodein.di.singleton

/**
 * Because it is a function of the builder, it can be passed wherever a DI module lambda is
 * expected.
 */
internal object FifteenGameDiModule: (DI.Builder) -> Unit {
    override fun invoke(diBuilder: DI.Builder): Unit = with(diBuilder) {
        bind<FifteenGameRepo>() with singleton(creator = FifteenGameRepoProvider)
        bind<FifteenGameViewModel>() with factory(FifteenGameViewModelProvider)
        bind<FifteenGameLogic>() with singleton(creator = FifteenGameLogicProvider)
    }
}
