package com.bralevio.rc.games.gameoffifteen.utils

import com.bralevio.rc.games.gameoffifteen.data.logic.FifteenGameLogic
import com.bralevio.rc.games.gameoffifteen.data.repo.FifteenGameRepo
import com.bralevio.rc.games.gameoffifteen.viewmodel.FifteenGameViewModel
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.bindings.Factory
import org.kodein.di.bindings.Singleton
import org.kodein.di.bindings.SingletonReference
import org.kodein.type.generic

internal object FifteenGameDiModule: (DI.Builder) -> Unit {
    override fun invoke(diBuilder: DI.Builder): Unit = with(diBuilder) {
        // Strong reference with sync true: one repo is created once under a lock and kept for the
        // container's lifetime.
        bind<FifteenGameRepo>() with Singleton(
            scope, contextType, false, generic<FifteenGameRepo>(), SingletonReference, true, FifteenGameRepoProvider
        )
        // Factory keyed by Any; whatever argument is passed is ignored, and each call yields a
        // fresh view model.
        bind<FifteenGameViewModel>() with Factory(
            contextType, generic<Any>(), generic<FifteenGameViewModel>(), FifteenGameViewModelProvider
        )
        // Logic is also a single strong instance, so the repo always holds this one.
        bind<FifteenGameLogic>() with Singleton(
            scope, contextType, false, generic<FifteenGameLogic>(), SingletonReference, true, FifteenGameLogicProvider
        )
    }
}
