package com.sollavo.core.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.bralevio.rc.games.utils.GameLocalization;

import java.util.Locale;

/**
 * The app's strings: "::key" values are looked up in the bundled localization file, as the games do.
 */
public class LocaleUtils extends GameLocalization {

    private static LocaleUtils instance;

    private LocaleUtils(Context context) {
        super(context);
    }

    /**
     * Created on the first call from the application context, so SollavoApplication.onCreate must
     * already have run.
     */
    public static LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils(SollavoApplication.getAppContext());
        }
        return instance;
    }

    public String getString(int resId) {
        return getLocalizedString(resId);
    }

    /** The string of a "::key", or the text itself. */
    public String getString(String key) {
        return getLocalizedString(key);
    }

    public String getString(Context context, int resId) {
        // The resource's own text is looked up again, so a resource whose value is a "::key"
        // resolves through the localization file.
        return getLocalizedString(context.getString(resId));
    }

    /** A text that may be a "::key". */
    public String getString(CharSequence text) {
        return getLocalizedString(String.valueOf(text));
    }

    @Override
    public boolean isRtlLocale() {
        // Follows the phone's default locale.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
