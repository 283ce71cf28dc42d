/*
 * Shows post cards in a RecyclerView from a private list that submit replaces wholesale, binding
 * title, rating, year, age and poster for each row. The like and bookmark updates find a card by
 * post id, change that PostDto in place and redraw only its position, so each rollback method is
 * the same update called with the saved earlier values. Stable ids come from the post id, and each
 * card's stroke follows its focus.
 */
package com.galvaren.app.ui.post.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.card.MaterialCardView;
import com.galvaren.app.R;
import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.util.PostMetaUtils;
import com.galvaren.app.util.RatingUtils;

import java.util.ArrayList;
import java.util.List;

public class PostAdapter extends RecyclerView.Adapter<PostAdapter.VH> {

    public interface Listener {
        void onOpen(int postId);
        void onLike(int postId, boolean newLiked, int prevCount, boolean prevLiked);
        void onBookmark(int postId, boolean newBookmarked, boolean prevBookmarked);
    }

    /**
     * Holds the same PostDto objects as the list passed to submit, not copies, so the update
     * methods also change the caller's objects.
     */
    private final List<PostDto> items = new ArrayList<>();
    private final Listener listener;
    private boolean onlyKinopoiskRating = true;

    public PostAdapter(Listener listener) {
        this.listener = listener;
        // Ids come from getItemId, so post ids in the list must be unique for RecyclerView to
        // track rows correctly.
        setHasStableIds(true);
    }

    /**
     * Replaces the whole list and redraws every row; a null list just empties the adapter.
     */
    public void submit(List<PostDto> data) {
        items.clear();
        if (data != null) items.addAll(data);
        notifyDataSetChanged();
    }

    public void setOnlyKinopoiskRating(boolean v) {
        this.onlyKinopoiskRating = true;
    }

    /**
     * Does nothing when the id is not in the list, for example after a new submit dropped that
     * post.
     */
    public void updateLikeState(int postId, int newCount, boolean newLiked) {
        int idx = findById(postId);
        if (idx >= 0) {
            PostDto p = items.get(idx);
            p.like_count = newCount;
            p.liked = newLiked;
            notifyItemChanged(idx);
        }
    }

    public void rollbackLike(int postId, int prevCount, boolean prevLiked) {
        updateLikeState(postId, prevCount, prevLiked);
    }

    public void updateBookmarkState(int postId, boolean newBookmarked) {
        int idx = findById(postId);
        if (idx >= 0) {
            items.get(idx).bookmarked = newBookmarked;
            notifyItemChanged(idx);
        }
    }

    public void rollbackBookmark(int postId, boolean prevBookmarked) {
        updateBookmarkState(postId, prevBookmarked);
    }

    private int findById(int id) {
        // Returns the first position whose id matches, or -1 when none does.
        for (int i = 0; i < items.size(); i++) if (items.get(i).id == id) return i;
        return -1;
    }

    @Override public long getItemId(int position) { return items.get(position).id; }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_movie_card, parent, false);
        if (parent instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) parent;
            RecyclerView.LayoutManager lm = rv.getLayoutManager();
            // Horizontal lists get a fixed card width
            if (lm instanceof LinearLayoutManager
                    && ((LinearLayoutManager) lm).getOrientation()
                    == LinearLayoutManager.HORIZONTAL) {
                int width = parent.getResources().getDimensionPixelSize(R.dimen.movie_card_width);
                v.setLayoutParams(new RecyclerView.LayoutParams(width, RecyclerView.LayoutParams.WRAP_CONTENT));
            }
        }
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        PostDto p = items.get(position);
        h.title.setText(p.title != null ? p.title : "");
        // Empty when the rating formats to nothing, which hides the view instead of showing a bare
        // label.
        String k = dotLabelValue("КП", p.rating_kp);
        h.ratingKp.setText(k);
        h.ratingKp.setVisibility(k.isEmpty() ? View.GONE : View.VISIBLE);
        // Cleared on every bind because holders are reused and this view stays hidden in this
        // list.
        h.ratingImdb.setText("");
        h.ratingImdb.setVisibility(View.GONE);
        h.year.setText(PostMetaUtils.resolveYear(p));
        String age = PostMetaUtils.resolveAge(p);
        // An unknown age shows as 0+, otherwise a plus is appended, so 16 becomes 16+.
        h.age.setText(age == null || age.isEmpty() ? "0+" : age + "+");

        // The placeholder shows until the poster arrives, and a quarter-size thumbnail is drawn
        // first.
        Glide.with(h.itemView.getContext())
                .load(p.image_url)
                .placeholder(R.drawable.no_poster)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .thumbnail(0.25f)
                .dontAnimate()
                .centerCrop()
                .into(h.poster);

        // Set on each bind so a tap reports the post now in this holder, not one it showed
        // earlier.
        h.itemView.setOnClickListener(v -> listener.onOpen(p.id));
    }

    static class VH extends RecyclerView.ViewHolder {
        final ImageView poster;
        final TextView title;
        final TextView ratingKp;
        final TextView ratingImdb;
        final TextView year;
        final TextView age;
        VH(@NonNull View v) {
            super(v);
            applyFocusStroke(v);
            poster = v.findViewById(R.id.iv_poster);
            title = v.findViewById(R.id.tv_title);
            ratingKp = v.findViewById(R.id.tv_rating_kp);
            ratingImdb = v.findViewById(R.id.tv_rating_imdb);
            year = v.findViewById(R.id.tv_year);
            age = v.findViewById(R.id.tv_age);
        }
    }

    private static void applyFocusStroke(View v) {
        if (!(v instanceof MaterialCardView)) return;
        MaterialCardView card = (MaterialCardView) v;
        updateFocusStroke(card, card.hasFocus());
        // Resets the scale on every focus change, so only the stroke marks focus.
        card.setOnFocusChangeListener((view, focused) -> {
            updateFocusStroke(card, focused);
            view.setScaleX(1f);
            view.setScaleY(1f);
        });
    }

    private static void updateFocusStroke(MaterialCardView card, boolean focused) {
        int strokeColor = ContextCompat.getColor(
                card.getContext(),
                focused ? R.color.accent_blue : R.color.card_stroke);
        float density = card.getResources().getDisplayMetrics().density;
        card.setStrokeColor(strokeColor);
        // Width is 4dp focused and 1dp otherwise, at least 1px: at density 2 that gives 8 and 2,
        // and at density 0.4 the unfocused 0 is raised to 1.
        card.setStrokeWidth(Math.max(1, Math.round((focused ? 4f : 1f) * density)));
    }

    @Override public int getItemCount() { return items.size(); }

    private static String dotFormat(String s) {
        String v = RatingUtils.format(s);
        // Null from RatingUtils becomes an empty string, and a formatted 7,5 becomes 7.5.
        return v == null ? "" : v.replace(',', '.');
    }

    private static String dotLabelValue(String label, String v) {
        String x = dotFormat(v);
        // Returns empty for an empty value so the caller can hide the view.
        return x.isEmpty() ? "" : label + " " + x;
    }
}
