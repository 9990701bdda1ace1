/*
 * Shows a dialog with two number pickers, whole hours from zero up to a maximum and minutes in
 * equal steps of an hour, and reports the chosen duration in milliseconds. The constructor
 * inflates the layout, finds and localises the views and fills both pickers; start only builds and
 * shows the AlertDialog, so title, subtitle and value setters work before or after it. Either
 * button reports to the listener, when one is set, and then dismisses; cancelling the dialog
 * reports onCancel.
 */
package com.sollavo.v2.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SleepTimerDialog implements View.OnClickListener {

    public interface OnTimeSelectedListener {
        void onTimeSelected(long millis);
        void onCancel();
    }

    private static final int MAX_HOURS = 6;
    /**
     * This is the number of minute steps per hour, not a count of minutes: six steps give
     * 10-minute steps.
     */
    private static final int NUM_MINUTES = 6;

    Context context;

    private AlertDialog dialog;
    private View dialogView;
    private NumberPicker npHours;
    private NumberPicker npMinutes;
    private TextView dialogTitle;
    private TextView dialogSubtitle;
    private Button positiveButton;
    private Button negativeButton;
    private int minutesDivider; // Number of minute steps per hour
    private OnTimeSelectedListener listener;

    public SleepTimerDialog(Context context, OnTimeSelectedListener listener) {
        this(context, listener, MAX_HOURS, NUM_MINUTES);
    }

    public SleepTimerDialog(Context context, OnTimeSelectedListener listener, int maxHours, int minutesDivider) {
        dialogView = View.inflate(context, R.layout.dialog_sleep_timer, null);
        this.context = context;
        this.minutesDivider = minutesDivider;
        this.listener = listener;

        initControls(dialogView);

        npHours.setMinValue(0);
        npHours.setMaxValue(maxHours);
        String[] displayedHours = new String[maxHours + 1];
        for (int i = 0; i <= maxHours; i++) {
            // The format pads each label to width two, so 5 is shown as " 5".
            displayedHours[i] = String.format("%2d", i);
        }
        npHours.setDisplayedValues(displayedHours);
        npHours.setValue(0);

        // Minute steps run from 1 to minutesDivider, so the minutes picker never offers zero; each
        // step is labelled with its minutes, 10 to 60 for the default six steps.
        npMinutes.setMinValue(1);
        npMinutes.setMaxValue(minutesDivider);
        String[] displayedMinutes = new String[minutesDivider];
        for (int i = 0; i < displayedMinutes.length; i++) {
            // The step size uses integer division, so a divider that does not split 60 evenly, say
            // 7, gives 8-minute steps that end at 56.
            displayedMinutes[i] = String.format(Locale.getDefault(), "%2d", (i + 1) * (60 / minutesDivider));
        }
        npMinutes.setDisplayedValues(displayedMinutes);
        // The start value is a step index: 6 / 4 is 1, so 10 minutes is selected by default.
        npMinutes.setValue(minutesDivider / 4);
    }

    /**
     * Each view's current text, taken from the layout, is passed through LocaleUtils and written
     * back, so this must run after the views are found.
     */
    private void getLocalisation() {
        //noinspection ResourceType
        dialogSubtitle.setText(LocaleUtils.getInstance().getString(dialogSubtitle.getText()));
        //noinspection ResourceType
        dialogTitle.setText(LocaleUtils.getInstance().getString(dialogTitle.getText()));
        //noinspection ResourceType
        positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
        //noinspection ResourceType
        negativeButton.setText(LocaleUtils.getInstance().getString(negativeButton.getText()));
    }

    private void initControls(View dialogView) {
        npHours = dialogView.findViewById(R.id.npHours);
        npMinutes = dialogView.findViewById(R.id.npMinutes);

        positiveButton = dialogView.findViewById(R.id.time_dialog_positive);
        positiveButton.setOnClickListener(this);
        negativeButton = dialogView.findViewById(R.id.time_dialog_negative);
        negativeButton.setOnClickListener(this);

        dialogTitle = dialogView.findViewById(R.id.repeat_dialog_title);
        dialogSubtitle = dialogView.findViewById(R.id.repeat_dialog_subtitle);

        // Localising here replaces the layout texts before any title or subtitle setter can
        // override them.
        getLocalisation();
    }

    private long parseTime(int hours, int minutes) {
        // The minutes argument is a step index: hours 1 and step 3 with divider 6 give 3600000 +
        // 30 × 60000 = 5400000 ms.
        return TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes * (60 / minutesDivider));
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view skip the listener but still reach the dismiss below.
        switch (v.getId()) {
            case R.id.time_dialog_negative:
                if (listener != null)
                    listener.onCancel();
                break;
            case R.id.time_dialog_positive:
                if (listener != null) {
                    long result = parseTime(npHours.getValue(), npMinutes.getValue());
                    listener.onTimeSelected(result);
                }
                break;
        }
        // The dismiss comes after the listener is called, so the listener sees the dialog still
        // open.
        dialog.dismiss();
    }

    public void setDialogSubtitle(String text) {
        dialogSubtitle.setText(LocaleUtils.getInstance().getString(text));
    }

    public void setDialogTitle(String text) {
        dialogTitle.setText(LocaleUtils.getInstance().getString(text));
    }

    public void setDialogSubtitle(int resId) {
        dialogSubtitle.setText(LocaleUtils.getInstance().getString(resId));
    }

    public void setDialogTitle(int resId) {
        dialogTitle.setText(LocaleUtils.getInstance().getString(resId));
    }

    public void setHoursValue(int hours) {
        npHours.setValue(hours);
    }

    /**
     * This takes a step index, not minutes: 3 means 30 minutes with the default six steps.
     */
    public void setMinutesValue(int minutes) {
        npMinutes.setValue(minutes);
    }

    public void start() {
        dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back presses and touches outside the dialog come here; the buttons dismiss
                    // rather than cancel, so they do not report a second time.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .create();
        // A live activity shows directly; any other context, or an activity that is finishing,
        // goes through the guarded branch.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog.show();
        } else {
            // Showing without a live activity may fail
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        // Does nothing before start has run or once the dialog is already gone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
