/*
 * Turns user actions into repository calls and publishes each result through its own LiveData for
 * the UI to observe. startGame draws the field, marks the game as running and, when the AI holds
 * CROSS, schedules the AI's first move. Moves, winner checks and finish checks then pass through
 * the repository one call at a time. AI turns run in a coroutine that first signals that the AI is
 * moving, then waits a second before posting the chosen cell.
 */
package com.bralevio.rc.games.tictactoe.data.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.bralevio.rc.games.tictactoe.data.repository.TicTacRepo
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType
import com.bralevio.rc.games.tictactoe.data.type.FieldType
import com.bralevio.rc.games.utils.GameTheme
import com.bralevio.rc.games.viewmodel.BaseViewModel

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TicTacGameViewModel(private val repository: TicTacRepo) : BaseViewModel() {

    //Available field types
    private val fieldTypesLD = MutableLiveData<ArrayList<FieldType>>()
    //Change on field drawing
    private val _startGameLiveData = MutableLiveData<Pair<FieldType, ArrayList<CrissCrossType>>>()
    //Change on AI move
    private val _aiMoveLiveData = MutableLiveData<Int>()
    //Change if AI movement
    private val _aiMovementLiveData = MutableLiveData<Unit>()
    //Change on color palette request
    private val _mainColorLiveData = MutableLiveData<GameTheme>()
    //Change on user move
    private val _userMoveLiveData = MutableLiveData<Int>()
    //Change on win
    private val _winnerLiveData = MutableLiveData<CrissCrossType>()
    //Change on game start, true if the user moves first
    private val _startLiveData = MutableLiveData<Boolean>()
    //Whether the game is finished
    private val _finishGameLiveData = MutableLiveData<Boolean>()

    /**
     * Reports the repository flag, which turns true once checkWinner has seen any result other
     * than NOTHING.
     */
    fun checkGameFinished() {
        _finishGameLiveData.value = repository.gameFinished
    }

    fun checkWinner() {
        this._winnerLiveData.value = repository.checkWinner()

    }

    /**
     * Builds the board for the current type. While a game is running, the repository returns the
     * existing board instead.
     */
    fun drawField() {
        val list = repository.createField(type = repository.currentType)
        this._startGameLiveData.value = repository.currentType to list
    }

    val aiMoveLiveData: LiveData<Int> get() = _aiMoveLiveData

    val aiMovementLiveData: LiveData<Unit> get() = _aiMovementLiveData

    val fieldTypeLiveData: LiveData<ArrayList<FieldType>> get() = fieldTypesLD


    val finishGameLiveData: LiveData<Boolean> get() = _finishGameLiveData


    override fun getLocalizedString(stringID: Int): String {
        return repository.getLocalizedString(stringID)
    }

    val mainColorLiveData: LiveData<GameTheme> get() = _mainColorLiveData

    val startGameLiveData: LiveData<Pair<FieldType, ArrayList<CrissCrossType>>>
        get() = this._startGameLiveData

    val startLiveData: LiveData<Boolean> get() = _startLiveData

    val userMoveLiveData: LiveData<Int>
        get() = this._userMoveLiveData

    val winnerLiveData: LiveData<CrissCrossType> get() = _winnerLiveData


    /**
     * Clears the selected flag on the previous type before replacing it. The new type is used the
     * next time drawField builds a fresh board.
     */
    fun handleGameType(type: FieldType) {
        repository.currentType.selected = false
        repository.currentType = type

    }

    fun makeAiMove(): Job = launch {
            if (repository.aiMovement)  {
               _aiMovementLiveData.value = Unit

                delay(1000)
                _aiMoveLiveData.value = repository.makeAIMove()
            }
        }


    fun makeMoveAtPosition(position: Int) {

        // Posts -1 when the cell was already taken, otherwise the position itself.
        _userMoveLiveData.value = repository.makeMoveAtPosition(position = position)

    }

    fun requestColorPalette() {
        this._mainColorLiveData.value = repository.gameTheme
    }

    fun requestFieldTypes() {
        this.fieldTypesLD.value = repository.fieldTypes
    }

    fun selectPlayer(player: CrissCrossType) {
        repository.setPlayer(player = player)
    }

    fun startGame() {
        // Must run before gameFinished is cleared, because createField only builds a fresh board
        // while the game counts as finished.
        drawField()
        repository.gameFinished = false
        // Posts true when the user moves first, which happens whenever the AI is not CROSS.
        // Otherwise AI movement is switched on and the AI's first move is launched.
        _startLiveData.value = (repository.aiPlayer == CrissCrossType.CROSS).also {
            if (it) {
                repository.setAiMove(true)
                makeAiMove()
            }
        }.not()
    }
}
