/*
 * Shows a bottom sheet listing the visible items of an attached Menu. Callers attach the menu, the
 * listener and, optionally, a main menu before the view is created; onCreateView then takes a
 * snapshot of the visible items and hands it to the adapter. Changing an item's visibility takes a
 * new snapshot and shows the main menu's "more" item only while at least one item is visible. Each
 * change in the fragment's own visibility is reported to analytics under the "bottom-menu" name.
 */
package com.sollavo.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.BottomSheetMenuAdapter;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class MenuFragmentDialog extends BottomSheetDialogFragment {

    private BottomSheetMenuAdapter bottomMenuAdapter;
    /**
     * Supplies the items shown in the sheet, while mainMenu is used only to show or hide its
     * "more" item.
     */
    private Menu mMenu;

    private Menu mainMenu;

    /**
     * Snapshot of the items that were visible at the last setupMenu call; it stays null while no
     * menu is attached.
     */
    private ArrayList<MenuItem> menuItemsList;
    private BottomSheetMenuAdapter.BottomMenuListener listener;

    /**
     * For example, with two visible items, hiding one leaves a snapshot of size 1 and "more" stays
     * visible; hiding the other as well gives size 0 and hides it.
     */
    private void setMoreMenuVisibility() {

        if (mainMenu != null) {

            setupMenu();

            if (mainMenu.findItem(R.id.moreMenuItem) != null) {
                MenuItem moreMenuItem = mainMenu.findItem(R.id.moreMenuItem);
                moreMenuItem.setVisible(menuItemsList != null && menuItemsList.size() > 0);
            }
        }
    }

    /**
     * Without a context, the adapter is not created, and setupRootView then sets whatever adapter
     * value the field already holds.
     */
    private void setupAdapter() {
        setupMenu();
        if (getContext() != null)
            bottomMenuAdapter = new BottomSheetMenuAdapter(getContext(), menuItemsList, listener);
    }

    /**
     * Assigns a new list on each call, so an adapter built earlier is not handed the new snapshot;
     * a change of visibility after the sheet is shown updates only the "more" item.
     */
    private void setupMenu() {
        if (mMenu != null) {
            menuItemsList = new ArrayList<>();
            for (int i = 0; i < mMenu.size(); i++) {
                MenuItem item = mMenu.getItem(i);
                if (item.isVisible()) {
                    menuItemsList.add(item);
                }
            }
        }
    }

    private void setupRootView(View view) {
        RecyclerView bottomList = view.findViewById(R.id.bottomMenuList);
        // The third argument is reverseLayout, so in an RTL locale the list is laid out from the
        // opposite end.
        bottomList.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.VERTICAL,
                LocaleUtils.getInstance().isRtlLocale()));
        setupAdapter();
        bottomList.setAdapter(bottomMenuAdapter);
    }

    public void attachListener(BottomSheetMenuAdapter.BottomMenuListener listener) {
        this.listener = listener;
    }

    public void attachMainMenu(Menu menu) {
        mainMenu = menu;
    }

    public void attachMenu(Menu menu) {
        mMenu = menu;
    }

    /**
     * Needs attachMenu to have run first; it returns null for an id that is not in the menu.
     */
    public MenuItem getMenuItemById(int itemId) {
        return mMenu.findItem(itemId);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Inflate this xml fragment to a view with the inflater given by the Fragment method
        View view = inflater.inflate(R.layout.layout_menu_bottom, container, false);

        setupRootView(view);

        return view;
    }

    public void setMenuItemVisibility(int menuItemId, boolean isVisible) {
        // Needs attachMenu first and an id that exists in the attached menu, since the result of
        // findItem is used directly.
        mMenu.findItem(menuItemId).setVisible(isVisible);
        setMoreMenuVisibility();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        AnalyticsHelper.handleFragment("bottom-menu", menuVisible);
    }
}
