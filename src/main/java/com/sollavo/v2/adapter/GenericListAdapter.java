package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A page's list of posts: image, title and subtitle a row; a tap goes to the listener with the post and its place.
 */
public class GenericListAdapter extends RecyclerView.Adapter<GenericListAdapter.PostViewHolder> {

    public interface GenericListListener {
        void onItemClick(Model model, int pos);

        void onItemClick(Model model, View view, int pos);
    }

    private final Context context;
    private final GenericListListener listener;
    /**
     * Starts empty so the list can be drawn before setItems is called.
     */
    private List<? extends PostModel> items = new ArrayList<>();

    public GenericListAdapter(Context context, PageModel.Type type, GenericListListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setItems(List<? extends PostModel> items) {
        // The given list is kept itself, not copied, so later changes to it show only after
        // another notify.
        this.items = items;
        // The whole list is redrawn, since the new items are not compared with the old ones.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PostViewHolder(LayoutInflater.from(context).inflate(R.layout.item_post, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PostViewHolder holder, int position) {
        PostModel post = items.get(position);
        holder.title.setText(post.getTitle());
        holder.subtitle.setText(post.getSubtitle());
        // The image is loaded from the post's address; a null address leaves the view without one.
        holder.image.setImageURI(post.getImageUrl());
        // The position is read at tap time, not bind time, so it follows moved rows. It is -1
        // while the row is being removed. Only the three-argument onItemClick is called here.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(post, v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class PostViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView image;
        final TextView title;
        final TextView subtitle;

        PostViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.post_image);
            title = itemView.findViewById(R.id.post_title);
            subtitle = itemView.findViewById(R.id.post_subtitle);
        }
    }
}
