/*
 * Decides when the rating prompt may appear and keeps that decision in preferences as a small JSON
 * object holding the next allowed appearance time and a rated flag. The first check, with no
 * stored time, only schedules a time three days ahead and returns false. Later checks allow the
 * prompt once that time has passed while the rated flag is still false. Every outcome that the
 * presenter records goes through updateRating(boolean), which moves the time three days past the
 * moment of the call. The dialog's button, title and message strings come from the locale helper.
 */
package com.sollavo.v2.dialogs.rating;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingModel {

    private static final String TIME_KEY = "appear_time";
    private static final String IS_RATE_KEY = "is_rate";

    /**
     * Adds three calendar days to the current moment, so a call at noon on the 30th of a 30-day
     * month yields noon on the 3rd of the next month.
     */
    private long getNextRateTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DAY_OF_MONTH, 3);
        return calendar.getTimeInMillis();
    }

    /**
     * Builds a new object and stores it whole, so both keys are rewritten on every call and no
     * older field survives.
     */
    private JSONObject updateRating(long appearTime, boolean isRate) throws JSONException {
        JSONObject ratingSettings = new JSONObject();
        ratingSettings.put(TIME_KEY, appearTime);
        ratingSettings.put(IS_RATE_KEY, isRate);
        PreferenceSettings.getInstance().setRatingSettings(ratingSettings);
        return ratingSettings;
    }

    boolean canShowRatingDialog() {
        boolean shouldShow = false;
        try {
            JSONObject ratingSettings = PreferenceSettings.getInstance().getRatingSettings();
            // A missing object or a zero or absent time counts as a first run, so the prompt is
            // never allowed on the very first check.
            if (ratingSettings == null || ratingSettings.optLong(TIME_KEY, 0) == 0) {
                updateRating(getNextRateTime(), false);
            } else {
                // optBoolean defaults to false, so a stored object without the flag is treated as
                // not rated; once the flag is true, this branch never allows the prompt again.
                if (!ratingSettings.optBoolean(IS_RATE_KEY) && System.currentTimeMillis() >= ratingSettings.optLong(TIME_KEY)) {
                    shouldShow = true;
                }
            }
        } catch (JSONException e) {
            // A JSON failure is only logged, and shouldShow stays false, so the prompt is
            // suppressed.
            Logger.logE("Rating. ", e);
        }
        return shouldShow;
    }

    public String getLaterButtonTitle() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_ask_later);
    }

    public String getNeverButtonTitle() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_never_rate);
    }

    public String getRateButtonTitle() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_rate_button);
    }

    public String getRatingMessage() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_message);
    }

    public String getRatingTitle() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_title);
    }

    /**
     * The next time is always three days from now, whatever isRate is, so even a rated user gets a
     * fresh time stamp.
     */
    void updateRating(boolean isRate) {
        try {
            updateRating(getNextRateTime(), isRate);
        } catch (JSONException e) {
            Logger.logE("Rating. ", e);
        }
    }
}
