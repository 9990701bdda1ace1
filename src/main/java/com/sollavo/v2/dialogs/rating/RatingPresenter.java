/*
 * Builds the three-button rating dialog from the model's strings and forwards each button press to
 * a listener, which decides what that choice does. Cancelling the dialog reschedules through the
 * model with the rated flag false. createRateIntent marks the app as rated, builds a store intent
 * for this package and passes it to the listener to start, rather than starting it itself. When
 * createDialog has not run, appContext is still null and the global application context is used
 * instead.
 */
package com.sollavo.v2.dialogs.rating;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.sollavo.core.utils.SollavoApplication;
import com.bralevio.v2.rc.R;

public class RatingPresenter implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Holds the application context rather than the dialog's activity, so that keeping the
     * presenter alive does not keep that activity alive.
     */
    private Context appContext;
    RatingDialogClickListener listener;
    RatingModel ratingModel;

    public interface RatingDialogClickListener {
        void onRateButtonClicked(DialogInterface dialogInterface);

        void onNeverButtonClick(DialogInterface dialogInterface);

        void onLaterButtonClick(DialogInterface dialogInterface);

        void handleIntent(Intent intent);

    }

    public RatingPresenter(RatingDialogClickListener listener) {
        this.listener = listener;
        ratingModel = new RatingModel();
    }

    public boolean canShowDialog() {
        return ratingModel.canShowRatingDialog();
    }

    /**
     * The presenter is registered for all three buttons and for cancel, and show() both displays
     * the dialog and returns it.
     */
    public AlertDialog createDialog(Context context) {
        appContext = context.getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme);
        builder.setTitle(ratingModel.getRatingTitle()).setMessage(ratingModel.getRatingMessage()).setPositiveButton(ratingModel.getRateButtonTitle(),
                this).setNegativeButton(ratingModel.getNeverButtonTitle(), this).setNeutralButton(ratingModel.getLaterButtonTitle(), this)
                .setOnCancelListener(this);
        return builder.show();
    }

    public void createRateIntent() {
        Context context = appContext;
        if (context == null) {
            context = SollavoApplication.getAppContext();
        }
        String appPackageName = context.getPackageName();
        // The rated flag is stored before the store intent is even built, so the prompt stays off
        // whether or not any store page actually opens.
        ratingModel.updateRating(true);
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen out of the back stack, and MULTIPLE_TASK lets it open
        // in its own task.
        rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // Fall back to the web store page when no market app can handle the link
        if (rateAppIntent.resolveActivity(context.getPackageManager()) == null) {
            rateAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        }
        listener.handleIntent(rateAppIntent);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Dismissing by back press or by touching outside counts as not rated, so the prompt is
        // due again three days later.
        ratingModel.updateRating(false);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only forwards the press; the listener must call scheduleNextLaunch or createRateIntent
        // itself if the choice should be stored.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                listener.onRateButtonClicked(dialog);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                listener.onNeverButtonClick(dialog);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                listener.onLaterButtonClick(dialog);
                break;
            default:
                break;
        }
    }

    /**
     * Lets the listener record a button choice, with the next appearance three days from now.
     */
    public void scheduleNextLaunch(boolean isRate) {
        ratingModel.updateRating(isRate);
    }
}
