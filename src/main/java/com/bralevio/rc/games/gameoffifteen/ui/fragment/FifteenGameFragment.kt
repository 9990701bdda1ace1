package com.bralevio.rc.games.gameoffifteen.ui.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.rc.games.R
import com.bralevio.rc.games.SollavoGames
import com.bralevio.rc.games.extension.showWinnerDialog
import com.bralevio.rc.games.gameoffifteen.ui.adapter.FifteenAdapter
import com.bralevio.rc.games.gameoffifteen.viewmodel.FifteenGameViewModel
import com.google.android.material.button.MaterialButton
import org.kodein.di.instance

/**
 * The game of fifteen: a start button over the board. Solving it shows the result dialog.
 */
internal class FifteenGameFragment : Fragment() {

    // The view model is bound as a factory whose argument is not used
    private val viewModel: FifteenGameViewModel by SollavoGames.di.instance<Any, FifteenGameViewModel>(arg = Unit)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fifteen_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val field: RecyclerView = view.findViewById(R.id.fifteenField)
        val startGameBtn: MaterialButton = view.findViewById(R.id.startFifteen)
        startGameBtn.text = viewModel.getLocalizedString(R.string.start_title)
        startGameBtn.setOnClickListener { viewModel.startGame() }
        // Until the style arrives this stays 0, and the builder then uses the context's default
        // dialog theme.
        var dialogStyle = 0

        viewModel.dialogStyleLiveData.observe(viewLifecycleOwner) { dialogStyle = it }
        viewModel.fieldTypeLiveData.observe(viewLifecycleOwner) {
            // The grid needs its column count before an adapter binds cells.
            field.layoutManager = GridLayoutManager(context, it.rowCount)
        }
        viewModel.fieldLiveData.observe(viewLifecycleOwner) {
            // This reads the field type with !!, so the type must be set before the first field
            // arrives.
            field.adapter = FifteenAdapter(viewModel.fieldTypeLiveData.value!!, it) { event -> viewModel.makeMove(event) }
        }
        viewModel.startGameLiveData.observe(viewLifecycleOwner) { viewModel.requestField() }
        viewModel.movementLiveData.observe(viewLifecycleOwner) {
            // Only the cells that moved are rebound. An empty list means the tap changed nothing,
            // so completion is not checked.
            it.forEach { position -> field.adapter?.notifyItemChanged(position) }
            if (it.isNotEmpty()) viewModel.checkCompletion()
        }
        viewModel.completionLiveData.observe(viewLifecycleOwner) {
            // A positive answer starts a new game; any other answer leaves the solved board, which
            // takes no more moves.
            if (it) {
                AlertDialog.Builder(requireContext(), dialogStyle).showWinnerDialog(
                    title = viewModel.getLocalizedString(R.string.fifteen_completed),
                    positiveTitle = viewModel.getLocalizedString(R.string.winner_dialog_positive),
                    negativeTitle = viewModel.getLocalizedString(R.string.winner_dialog_negative)) { buttonResult ->
                    if (buttonResult == DialogInterface.BUTTON_POSITIVE) viewModel.startGame()
                }
            }
        }
        // The requests come after every observer is attached. The field type is requested before
        // the field, which the field observer relies on.
        viewModel.requestDialogStyle()
        viewModel.requestFieldType()
        viewModel.requestField()
    }
}
