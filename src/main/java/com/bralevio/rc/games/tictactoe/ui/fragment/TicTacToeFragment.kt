/*
 * Runs a tic-tac-toe screen. It inflates the layout, binds views, and drives every state change
 * through the view model's LiveData streams. Data requests are sent from onViewCreated, and the
 * observers are attached afterwards in onActivityCreated; LiveData still hands each new observer
 * its latest value, so early results are not lost. A user move flows through userMoveLiveData to
 * checkWinner, then winnerLiveData, which either shows the final dialog or calls makeAiMove, then
 * aiMoveLiveData and checkWinner again. The lateinit gameTheme is set only by the colour observer,
 * and the game-start observer and showFinalDialog read it, so a palette must arrive before either
 * runs.
 */
package com.bralevio.rc.games.tictactoe.ui.fragment

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.bralevio.rc.games.SollavoGames
import com.bralevio.rc.games.R
import com.bralevio.rc.games.extension.showWinnerDialog
import com.bralevio.rc.games.tictactoe.data.type.CrissCrossType
import com.bralevio.rc.games.tictactoe.data.viewmodel.TicTacGameViewModel
import com.bralevio.rc.games.tictactoe.ui.adapter.FieldAdapter
import com.bralevio.rc.games.tictactoe.ui.adapter.TypeAdapter
import com.bralevio.rc.games.utils.GameTheme
import com.bralevio.rc.games.utils.Logger
import org.kodein.di.instance

internal class TicTacToeFragment : Fragment() {

    // Resolved from the games DI container
    internal val viewModel: TicTacGameViewModel by SollavoGames.di.instance()

    /**
     * Assigned only in the mainColorLiveData observer; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var gameTheme: GameTheme

    internal lateinit var typesList: RecyclerView
    private lateinit var field: RecyclerView
    private lateinit var startGameBtn: MaterialButton
    private lateinit var testtGameBtn: MaterialButton
    private lateinit var noughtPlayer: Chip
    private lateinit var crossPlayer: Chip
    private lateinit var choosePlayerTitle: TextView
    private lateinit var chipGroup: ChipGroup
    private lateinit var processMessage: TextView
    private lateinit var fieldTypeTitle: TextView

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupObserver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.game_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI(view)
        setupUI()
        viewModel.requestColorPalette()
        viewModel.requestFieldTypes()
    }

    /**
     * Does nothing while the field has no FieldAdapter, which is the case before the first
     * startGameLiveData value, so the call from setupUI has no effect on a fresh view.
     */
    private fun allowFieldClicks(allowed: Boolean) {
        if (field.adapter is FieldAdapter){
            (field.adapter as FieldAdapter).clickAllowed = allowed
        }
    }

    private fun initUI(view: View) {
        typesList = view.findViewById(R.id.gameTypesList)
        field = view.findViewById(R.id.gameField)
        startGameBtn = view.findViewById(R.id.startGame)
        noughtPlayer = view.findViewById(R.id.nought)
        crossPlayer = view.findViewById(R.id.cross)
        choosePlayerTitle = view.findViewById(R.id.playerTitle)
        chipGroup = view.findViewById(R.id.playerGroup)
        processMessage = view.findViewById(R.id.processMessage)
        testtGameBtn = view.findViewById(R.id.testGame)
        fieldTypeTitle = view.findViewById(R.id.game_field_type)
    }

    /**
     * Maps a result to the localized label inserted into the winner_string format; NOTHING and
     * DRAW get their own winner messages rather than a side name.
     */
    private fun playerTypeToString(player: CrissCrossType): String {
        return when (player) {
            CrissCrossType.NOTHING -> viewModel.getLocalizedString(R.string.message_winner_nobody)
            CrissCrossType.DRAW -> viewModel.getLocalizedString(R.string.message_winner_friendship)
            CrissCrossType.CROSS -> viewModel.getLocalizedString(R.string.cross_title)
            CrissCrossType.NOUGHT -> viewModel.getLocalizedString(R.string.nought_title)
        }
    }

    /**
     * Observers are bound to viewLifecycleOwner, so they are dropped when the view is destroyed
     * and re-attached on the next onActivityCreated.
     */
    private fun setupObserver() {
        viewModel.fieldTypeLiveData.observe(viewLifecycleOwner, {
            typesList.adapter = TypeAdapter(it, TicTacToeTypeSelectionHandler(this))
        })

        viewModel.startGameLiveData.observe(viewLifecycleOwner, {
            // The grid gets one span per row count of the chosen field type, so a 3-row type
            // yields 3 columns; scrolling is disabled so the whole board stays fixed in place.
            field.layoutManager = object : GridLayoutManager(context, it.first.rowCount, RecyclerView.VERTICAL, false) {
                override fun canScrollVertically() = false
                override fun canScrollHorizontally() = false
            }
            val filedColor = ContextCompat.getColor(requireContext(), gameTheme.obtainFiledColor())
            field.adapter = FieldAdapter(it.first, it.second, filedColor, TicTacToeMoveHandler(this))
            // Right after the board is rebuilt, the view model re-evaluates whether the game is
            // finished, which feeds finishGameLiveData below.
            viewModel.checkGameFinished()
        })

        // true means the round is over: field clicks off, start button and side chips enabled;
        // false flips each of these.
        viewModel.finishGameLiveData.observe(viewLifecycleOwner, {
            typesList.isEnabled = !it
            allowFieldClicks(!it)
            startGameBtn.visibility = if (it) View.VISIBLE else View.INVISIBLE
            crossPlayer.isEnabled = it
            noughtPlayer.isEnabled = it
        })

        // The value is the index of the cell the AI filled; clicks are handed back to the user
        // before the winner check runs.
        viewModel.aiMoveLiveData.observe(viewLifecycleOwner, {
            field.adapter?.notifyItemChanged(it)
            allowFieldClicks(true)
            viewModel.checkWinner()
        })

        // -1 marks a rejected move and only shows a toast; any other value is the changed cell
        // index, and the field is locked until the AI answers.
        viewModel.userMoveLiveData.observe(viewLifecycleOwner, {
            when (it) {
                -1 -> {
                    Toast.makeText(context, "Can not make this movement", Toast.LENGTH_LONG).show()
                }
                else -> {
                    field.adapter?.notifyItemChanged(it)
                    allowFieldClicks(false)
                    viewModel.checkWinner()
                }
            }
        })

        // Hides the AI progress text for every result; any value other than NOTHING, DRAW
        // included, ends the round, while NOTHING passes the turn to makeAiMove.
        viewModel.winnerLiveData.observe(viewLifecycleOwner, {
            processMessage.visibility = View.GONE
            if (it != CrissCrossType.NOTHING) {
                showFinalDialog(String.format(viewModel.getLocalizedString(R.string.winner_string), playerTypeToString(it)))
                allowFieldClicks(false)
                typesList.isEnabled = false
                startGameBtn.visibility = View.VISIBLE
                crossPlayer.isEnabled = true
                noughtPlayer.isEnabled = true
            } else {
                viewModel.makeAiMove()
            }
        })

        // Only the emission matters here; the message stays visible until the next winnerLiveData
        // value hides it.
        viewModel.aiMovementLiveData.observe(viewLifecycleOwner, {
            processMessage.visibility = View.VISIBLE
        })

        // Both colours are resolved from the theme's resource ids; drawField is requested before
        // the chips are restyled.
        viewModel.mainColorLiveData.observe(viewLifecycleOwner, {
            Logger.logD("colorize screen into main app color")
            gameTheme = it
            val foregroundColor = ContextCompat.getColor(requireContext(), gameTheme.obtainFiledColor())
            val backgroundColor = ContextCompat.getColor(requireContext(), gameTheme.obtainBackgroundColor())
            viewModel.drawField()
            // Each colour list picks the first matching spec: an unchecked chip matches the first
            // entry, and a checked but unpressed chip matches the second.
            val states = arrayOf(
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf(-android.R.attr.state_pressed)
            )

            // Unchecked chips use the background colour and checked chips the foreground colour,
            // so selecting a side inverts the chip.
            val backgroundColorCheckedStateList = ColorStateList(
                states, intArrayOf(backgroundColor,
                foregroundColor)
            )
            // Text and icon use the opposite pairing to the chip background, which keeps the label
            // readable in both states.
            val textColorCheckedStateList = ColorStateList(
                states, intArrayOf(foregroundColor,
                backgroundColor)
            )
            // The stroke uses the foreground colour in both states, so the outline never changes
            // on selection.
            val checkedColorsStateList = ColorStateList(states,
                intArrayOf(
                    foregroundColor,
                    foregroundColor))

            // A 2dp stroke converted to pixels; at a density of 3.0 this gives 6px.
            val strokeWidth = resources.displayMetrics.density * 2f
            crossPlayer.chipStrokeWidth = strokeWidth
            noughtPlayer.chipStrokeWidth = strokeWidth
            crossPlayer.chipIconTint = textColorCheckedStateList
            noughtPlayer.chipIconTint = textColorCheckedStateList
            crossPlayer.setTextColor(textColorCheckedStateList)
            noughtPlayer.setTextColor(textColorCheckedStateList)

            crossPlayer.chipStrokeColor = checkedColorsStateList
            noughtPlayer.chipStrokeColor = checkedColorsStateList

            noughtPlayer.chipBackgroundColor = backgroundColorCheckedStateList
            crossPlayer.chipBackgroundColor = backgroundColorCheckedStateList
        })

        // Lets the view model enable or disable field input directly, outside the move and finish
        // flows.
        viewModel.startLiveData.observe(viewLifecycleOwner, {
            allowFieldClicks(it)
        })
    }


    /**
     * Sets localized labels, wires the listeners, and lays out the field-type list horizontally;
     * the start and test buttons both call startNewGame.
     */
    private fun setupUI() {
        startGameBtn.text = viewModel.getLocalizedString(R.string.start_title)
        noughtPlayer.text = viewModel.getLocalizedString(R.string.nought_title)
        crossPlayer.text = viewModel.getLocalizedString(R.string.cross_title)
        choosePlayerTitle.text = viewModel.getLocalizedString(R.string.choose_player_title)
        processMessage.text = viewModel.getLocalizedString(R.string.ai_in_process_message)
        fieldTypeTitle.setTextColor(getAttributeValue(R.attr.gameSecondaryColor))
        startGameBtn.setOnClickListener { startNewGame() }
        testtGameBtn.setOnClickListener { startNewGame() }
        crossPlayer.setOnClickListener { viewModel.selectPlayer(CrissCrossType.CROSS) }
        noughtPlayer.setOnClickListener { viewModel.selectPlayer(CrissCrossType.NOUGHT) }
        allowFieldClicks(false)
        typesList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    /**
     * With resolveRefs true, references are followed, so for a colour attribute data holds the
     * final ARGB int.
     */
    private fun getAttributeValue(attribute: Int): Int {
        val typedValue = TypedValue()
        val theme = requireContext().theme
        theme.resolveAttribute(attribute, typedValue, true)
        return typedValue.data
    }

    /**
     * Skipped when the fragment has no context. Only the positive button is handled and starts a
     * new game; the negative button needs no action here.
     */
    private fun showFinalDialog(title: String) {
        this.context?.let {

            AlertDialog.Builder(it, gameTheme.requestDialogStyle()).showWinnerDialog(
                title = title,
                positiveTitle = viewModel.getLocalizedString(R.string.winner_dialog_positive),
                negativeTitle = viewModel.getLocalizedString(R.string.winner_dialog_negative)) { buttonResult ->
                when (buttonResult) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        startNewGame()
                    }
                }
            }
        }
    }

    /**
     * Locks both side chips and hides the start button until finishGameLiveData or a winner
     * re-enables them, so the side cannot change mid-game.
     */
    private fun startNewGame() {
        viewModel.startGame()
        startGameBtn.visibility = View.INVISIBLE
        noughtPlayer.isEnabled = false
        crossPlayer.isEnabled = false
    }
}
