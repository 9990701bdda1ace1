package com.bralevio.rc.games.gameoffifteen.viewmodel

import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.bralevio.rc.games.gameoffifteen.data.repo.FifteenGameRepo
import com.bralevio.rc.games.tictactoe.data.type.FieldType
import com.bralevio.rc.games.viewmodel.BaseViewModel

/**
 * @description Kotlin content delivery class of Fifteen Game movements
 * @param gameRepo Provider for views' ViewModel
 */
class FifteenGameViewModel(private val gameRepo: FifteenGameRepo) : BaseViewModel() {
    private val _fieldTypeLiveData = MutableLiveData<FieldType>()
    private val _fieldLiveData = MutableLiveData<Array<IntArray>>()
    private val _startGameLiveData = MutableLiveData<Unit>()
    private val _movementLiveData = MutableLiveData<List<Int>>()
    private val _completionLiveData = MutableLiveData<Boolean>()
    private val _gameInProgressLiveData = MutableLiveData<Boolean>()
    private val _dialogStyleLiveData = MutableLiveData<Int>()

    val fieldTypeLiveData: LiveData<FieldType> get() = _fieldTypeLiveData
    val fieldLiveData: LiveData<Array<IntArray>> get() = _fieldLiveData
    val startGameLiveData: LiveData<Unit> get() = _startGameLiveData
    val movementLiveData: LiveData<List<Int>> get() = _movementLiveData
    val gameInProgressLiveData: LiveData<Boolean> get() = _gameInProgressLiveData
    val completionLiveData: LiveData<Boolean> get() = _completionLiveData
    val dialogStyleLiveData: LiveData<Int> get() = _dialogStyleLiveData

    /**
     * @description Check game completion
     */
    fun checkCompletion() {
        // Publishes the repo's completion result to observers.
        this._completionLiveData.value = gameRepo.checkCompletion()
    }

    /**
     * @description Check if game is in progress
     */
    fun checkInProgress() {
        // A game is in progress while it is not completed; both values come from one source.
        this._gameInProgressLiveData.value = !gameRepo.checkCompletion()
    }

    /**
     * @description Request field LiveData
     */
    fun requestField() {
        // The array is posted as returned by the repo; observers share whatever that array holds.
        this._fieldLiveData.value = gameRepo.field()
    }

    /**
     * @description Request field type LiveData
     */
    fun requestFieldType() {
        this._fieldTypeLiveData.value = gameRepo.getFieldType()
    }

    /**
     * @description Request dialog style LiveData
     */
    fun requestDialogStyle() {
        this._dialogStyleLiveData.value = gameRepo.requestDialogStyle()
    }

    /**
     * @description Start game
     */
    fun startGame() {
        gameRepo.startGame()
        // Unit only signals that a start happened; it runs after the repo has started the game so
        // observers see the new state.
        _startGameLiveData.value = Unit
    }

    /**
     * @description Make movement in game
     * @param event Kotlin reference to generic motion event
     */
    fun makeMove(event: MotionEvent) {
        // The raw touch event is passed through; the repo turns it into the list of changed cells
        // for observers.
        _movementLiveData.value = gameRepo.makeMove(event)
    }

    /**
     * Text lookup is delegated to the repo.
     */
    override fun getLocalizedString(stringID: Int): String {
        return gameRepo.getLocalizedString(stringID)
    }

    /**
     * Translation of the view is delegated to the repo.
     */
    override fun getTranslation(view: View?) {
        gameRepo.getTranslation(view)
    }
}
