package com.bralevio.rc.games

import com.bralevio.rc.games.gameoffifteen.utils.FifteenGameDiModule
import com.bralevio.rc.games.tictactoe.data.logic.Game
import com.bralevio.rc.games.tictactoe.data.logic.TicTacToeGame
import com.bralevio.rc.games.tictactoe.data.repository.TicTacRepo
import com.bralevio.rc.games.tictactoe.data.viewmodel.TicTacGameViewModel
import com.bralevio.rc.games.utils.GameLocalization
import com.bralevio.rc.games.utils.GameTheme
import com.bralevio.rc.games.utils.LocalizationString
import com.sollavo.core.utils.SollavoApplication
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.provider
import org.kodein.di.singleton

/**
 * The games' DI container. Each tic-tac-toe screen gets its own view model, repository and game.
 */
object SollavoGames {
    /**
     * Built on first access of the object, so the singletons below last as long as the process.
     */
    val di = DI {
        // Kodein builds a singleton on first retrieval, so the app context is read then and not
        // when the container is built.
        bind<LocalizationString>() with singleton { GameLocalization(SollavoApplication.getAppContext()) }
        bind<GameTheme>() with singleton { GameTheme() }
        // A provider, so each repository gets a fresh game with its own board.
        bind<Game>() with provider { TicTacToeGame() }
        // A new screen starts on the board type chosen last, the one the type list marks selected
        bind<TicTacRepo>() with provider {
            TicTacRepo(instance(), instance(), instance()).apply { currentType = fieldTypes.firstOrNull { it.selected } ?: currentType }
        }
        bind<TicTacGameViewModel>() with provider { TicTacGameViewModel(instance()) }
        // Adds the fifteen game's bindings to this same container.
        FifteenGameDiModule(this)
    }
}
