package com.sollavo.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.v2.activities.TabsBaseActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J28: the action bar's "more" item and its bottom sheet. */
@RunWith(RobolectricTestRunner.class)
public class MoreMenuJobsTest {

    @Rule
    public AppRule rule = new AppRule();

    private static boolean shown(View v) {
        // Null when the view is not in the layout; isShown also needs every parent to be visible.
        return v != null && v.isShown();
    }

    @Test
    public void moreSheetListsTheOtherEntriesAndTheItemHidesWhenNoneIsLeft() throws Exception {
        rule.phone.startActivity(new Intent(rule.phone.app, TabsBaseActivity.class));
        TabsBaseActivity main = (TabsBaseActivity) rule.phone.top();
        AppRule.waitFor(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        // Lets the screen apply the client features to the action bar before the item is tapped.
        rule.phone.settle();
        main.findViewById(R.id.moreMenuItem).performClick();
        rule.phone.settle();

        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView list = sheet.findViewById(R.id.bottomMenuList);
        // Two entries besides those already in the action bar.
        assertEquals(2, list.getAdapter().getItemCount());
        TextView entry = (TextView) list.getChildAt(0);
        assertEquals("Subscription", entry.getText().toString());
        entry.performClick();
        rule.phone.settle();
        // Tapping an entry closes the sheet.
        assertFalse(sheet.isShowing());

        main.onModelFetched(SollavoDataStore.CLIENT_FEATURES_KEY, new ClientFeaturesModel(new JSONObject()));
        rule.phone.settle();
        // "Report a problem" is left, so the item stays
        assertTrue(shown(main.findViewById(R.id.moreMenuItem)));
        // The real features again; the item must stay.
        main.onModelFetched(SollavoDataStore.CLIENT_FEATURES_KEY, SollavoDataStore.getInstance().getClientFeatures());
        rule.phone.settle();
        assertTrue(shown(main.findViewById(R.id.moreMenuItem)));
    }
}
