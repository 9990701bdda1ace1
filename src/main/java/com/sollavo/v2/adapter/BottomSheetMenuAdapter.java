package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;

import java.util.ArrayList;

/**
 * The entries of the "more" bottom sheet: one row a menu item, its icon and title; a tap goes to the listener.
 */
public class BottomSheetMenuAdapter extends RecyclerView.Adapter<BottomSheetMenuAdapter.MenuViewHolder> {

    public interface BottomMenuListener {
        void onBottomMenuItemClick(MenuItem item);
    }

    private final Context context;
    private final ArrayList<MenuItem> items;
    private final BottomMenuListener listener;

    public BottomSheetMenuAdapter(Context context, ArrayList<MenuItem> items, BottomMenuListener listener) {
        this.context = context;
        // A null list counts as empty, so binding and counting never meet null. The given list is
        // kept itself, not copied.
        this.items = items != null ? items : new ArrayList<>();
        this.listener = listener;
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MenuViewHolder(LayoutInflater.from(context).inflate(R.layout.item_menu_bottom, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
        MenuItem item = items.get(position);
        holder.title.setText(item.getTitle());
        // The icon goes on the start side, at its own size; a null icon leaves the row without
        // one.
        holder.title.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
        // The item is captured at bind time, and the listener is set again on every bind, so a
        // recycled row reports its current item.
        holder.itemView.setOnClickListener(v -> {
            // Without a listener a tap does nothing.
            if (listener != null) listener.onBottomMenuItemClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class MenuViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        MenuViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.bottomMenuTitle);
        }
    }
}
