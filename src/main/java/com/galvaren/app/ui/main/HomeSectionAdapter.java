/*
 * Builds a vertical list of home sections. Each section row holds a horizontal list of post cards
 * followed by an optional "view all" tile, joined through a ConcatAdapter. All rows share one
 * recycled view pool, so card views can move between rows. On devices judged to be TV-like, each
 * card gets key and focus listeners so that D-pad up or down jumps to the first card of the
 * nearest section that has something focusable, then scrolls the outer list so that section sits
 * at the top. submit replaces the whole section list and rebinds every row.
 */
package com.galvaren.app.ui.main;

import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.galvaren.app.R;
import com.galvaren.app.ui.post.HorizontalSpaceItemDecoration;
import com.galvaren.app.ui.post.adapter.PostAdapter;

import java.util.ArrayList;
import java.util.List;

public class HomeSectionAdapter extends RecyclerView.Adapter<HomeSectionAdapter.SectionVH> {

    /**
     * Adds the "view all" callback to the post card callbacks, so one listener object serves both
     * adapters inside a row.
     */
    public interface Listener extends PostAdapter.Listener {
        void onViewAll(HomeSection section);
    }

    private final Listener listener;
    private final List<HomeSection> sections = new ArrayList<>();
    /**
     * Every row's inner RecyclerView uses this one pool, so a card built for one row can be reused
     * in another; this is why TV navigation looks up the owning row through a view tag instead of
     * capturing it.
     */
    private final RecyclerView.RecycledViewPool sharedPool = new RecyclerView.RecycledViewPool();

    public HomeSectionAdapter(Listener listener) {
        this.listener = listener;
        // Ids come from section keys in getItemId, so a section keeps its id when its position
        // changes.
        setHasStableIds(true);
    }

    /**
     * Replaces the list as a whole, and null clears it; notifyDataSetChanged then rebinds every
     * visible row.
     */
    public void submit(List<HomeSection> data) {
        sections.clear();
        if (data != null) sections.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return sections.get(position).key.hashCode();
    }

    @NonNull
    @Override
    public SectionVH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_section, parent, false);
        return new SectionVH(v, listener, sharedPool, this);
    }

    @Override
    public void onBindViewHolder(@NonNull SectionVH holder, int position) {
        holder.bind(sections.get(position));
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    private boolean hasFocusableItems(int position) {
        if (position < 0 || position >= sections.size()) return false;
        HomeSection section = sections.get(position);
        // A section is a focus target when it has posts, or when it has finished loading, because
        // the view-all tile is then shown. For example, no posts and loading true gives false,
        // while no posts and loading false gives true. Only an empty section that is still loading
        // is skipped.
        return section != null && (!section.posts.isEmpty() || !section.loading);
    }

    static class SectionVH extends RecyclerView.ViewHolder {
        /**
         * Extra frames to wait for a holder or card to appear; because attempts start at 0, there
         * are at most five posts before the code gives up without any error.
         */
        private static final int MAX_FOCUS_RETRIES = 4;

        private final TextView title;
        private final RecyclerView row;
        private final PostAdapter postAdapter;
        private final ViewAllAdapter viewAllAdapter;
        private final HomeSectionAdapter owner;
        private final boolean tvDevice;

        SectionVH(@NonNull View v, Listener listener, RecyclerView.RecycledViewPool pool,
                  HomeSectionAdapter owner) {
            super(v);
            this.owner = owner;
            title = v.findViewById(R.id.tv_section_title);
            row = v.findViewById(R.id.rv_section_posts);
            // Computed once per holder; installTvNavigation returns at once when this is false.
            tvDevice = isTvDevice(v);
            LinearLayoutManager lm = new LinearLayoutManager(v.getContext(), RecyclerView.HORIZONTAL, false);
            row.setLayoutManager(lm);
            row.setRecycledViewPool(pool);
            row.setItemViewCacheSize(11);
            row.setNestedScrollingEnabled(false);
            row.setPreserveFocusAfterLayout(false);
            int spacing = v.getResources().getDimensionPixelSize(R.dimen.home_card_spacing);
            row.addItemDecoration(new HorizontalSpaceItemDecoration(spacing));
            postAdapter = new PostAdapter(listener);
            viewAllAdapter = new ViewAllAdapter(listener);
            // Posts come first and the tile comes last in the same row, so position 0 is the first
            // post when there is one, and the view-all tile otherwise.
            row.setAdapter(new ConcatAdapter(postAdapter, viewAllAdapter));
            // Fires for every child attached to this row, including cards recycled in from other
            // rows through the shared pool.
            row.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(@NonNull View view) {
                    installTvNavigation(view);
                }

                @Override
                public void onChildViewDetachedFromWindow(@NonNull View view) {
                }
            });
        }

        private static boolean isTvDevice(View view) {
            PackageManager packageManager = view.getContext().getPackageManager();
            // A device lacking a touchscreen is treated as TV as well, so D-pad handling is also
            // installed on such non-touch devices.
            return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                    || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                    || !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        }

        /**
         * Runs on every attach. The view tag names the section that holds the card now, so a card
         * recycled into another row through the shared pool acts for that row, and the listeners
         * are not wrapped again.
         */
        private void installTvNavigation(View child) {
            if (!tvDevice) return;
            Object installed = child.getTag(R.id.tag_home_tv_navigation_installed);
            // The tag is updated before the early return, so a reused card always points at the
            // holder of the row it now sits in.
            child.setTag(R.id.tag_home_tv_navigation_installed, this);
            // A non-null old tag means the listeners below are already installed on this view.
            if (installed != null) return;

            // Any focus listener the card already has, such as the view-all tile's stroke
            // listener, is kept and called first.
            View.OnFocusChangeListener existing = child.getOnFocusChangeListener();
            child.setOnFocusChangeListener((view, hasFocus) -> {
                if (existing != null) {
                    existing.onFocusChange(view, hasFocus);
                }
                if (hasFocus) {
                    // Forces the scale back to 1 whenever the card gains focus.
                    view.setScaleX(1f);
                    view.setScaleY(1f);
                    ((SectionVH) view.getTag(R.id.tag_home_tv_navigation_installed)).keepSectionTitleVisible();
                }
            });
            // Only ACTION_DOWN of up and down is consumed; key-up events and every other key
            // return false, so left and right keep the default focus search.
            child.setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                SectionVH section = (SectionVH) view.getTag(R.id.tag_home_tv_navigation_installed);
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    return section.moveVertically(1);
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    return section.moveVertically(-1);
                }
                return false;
            });
        }

        private void keepSectionTitleVisible() {
            // An unbound holder has no place in the outer list to align to.
            if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
            View parent = itemView.getParent() instanceof View ? (View) itemView.getParent() : null;
            if (!(parent instanceof RecyclerView)) return;

            RecyclerView outer = (RecyclerView) parent;

            // Wait two frames so the row's own scroll settles, then align this section to the top.
            outer.postOnAnimation(() -> outer.postOnAnimation(() -> {
                // Read again inside the callback because the holder may have been unbound or moved
                // during the two frames.
                int position = getBindingAdapterPosition();
                RecyclerView.LayoutManager layoutManager = outer.getLayoutManager();
                if (position == RecyclerView.NO_POSITION || !(layoutManager instanceof LinearLayoutManager)) {
                    return;
                }

                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
            }));
        }

        /**
         * direction is 1 for down and -1 for up. Example: from section 2 pressing down, if section
         * 3 is empty and loading while section 4 has posts, the target becomes 4. If no section
         * qualifies before either end, it returns false and the key falls through to default
         * handling.
         */
        private boolean moveVertically(int direction) {
            int p = getBindingAdapterPosition();
            if (p == RecyclerView.NO_POSITION) return false;

            int target = p + direction;
            while (target >= 0 && target < owner.getItemCount() && !owner.hasFocusableItems(target)) {
                target += direction;
            }
            if (target < 0 || target >= owner.getItemCount()) return false;

            View parent = itemView.getParent() instanceof View ? (View) itemView.getParent() : null;
            if (!(parent instanceof RecyclerView)) return false;

            RecyclerView outer = (RecyclerView) parent;
            RecyclerView.LayoutManager layoutManager = outer.getLayoutManager();
            if (!(layoutManager instanceof LinearLayoutManager)) return false;

            // Stops any running fling so it cannot override the jump to the target section.
            outer.stopScroll();
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(target, 0);
            // The target holder may not exist until the next layout pass, so focus is requested on
            // a later frame.
            requestFirstCardFocus(outer, target, 0);
            return true;
        }

        /**
         * Retries once per animation frame until the outer list has laid out the target section,
         * then hands focus to that section's holder.
         */
        private void requestFirstCardFocus(RecyclerView outer, int targetPosition, int attempt) {
            outer.postOnAnimation(() -> {
                RecyclerView.ViewHolder holder = outer.findViewHolderForAdapterPosition(targetPosition);
                if (holder instanceof SectionVH) {
                    ((SectionVH) holder).focusFirstCard(0);
                } else if (attempt < MAX_FOCUS_RETRIES) {
                    requestFirstCardFocus(outer, targetPosition, attempt + 1);
                }
            });
        }

        /**
         * Scrolls the row back to its start, then on the next frame focuses position 0, which is a
         * post or the view-all tile, and realigns the section to the top once that succeeds.
         */
        private void focusFirstCard(int attempt) {
            RecyclerView.LayoutManager layoutManager = row.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(0, 0);
            } else {
                row.scrollToPosition(0);
            }

            row.postOnAnimation(() -> {
                RecyclerView.ViewHolder firstCard = row.findViewHolderForAdapterPosition(0);
                // Retries when the card is not laid out yet or refuses focus.
                if (firstCard != null && firstCard.itemView.requestFocus()) {
                    keepSectionTitleVisible();
                } else if (attempt < MAX_FOCUS_RETRIES) {
                    focusFirstCard(attempt + 1);
                }
            });
        }

        void bind(HomeSection section) {
            title.setText(section.title);
            postAdapter.submit(section.posts);
            // The tile is shown only after the section has stopped loading.
            viewAllAdapter.submit(section, !section.loading);
        }
    }

    /**
     * Holds zero or one item: the view-all tile placed after a row's posts.
     */
    static class ViewAllAdapter extends RecyclerView.Adapter<ViewAllAdapter.ViewAllVH> {
        private final Listener listener;
        private HomeSection section;
        private boolean visible;

        ViewAllAdapter(Listener listener) {
            this.listener = listener;
        }

        void submit(HomeSection section, boolean visible) {
            this.section = section;
            // Compared before overwriting. A visibility change alters the item count, so the whole
            // adapter is notified; when the tile stays visible, only item 0 is rebound.
            boolean changed = this.visible != visible;
            this.visible = visible;
            if (changed) notifyDataSetChanged();
            else if (visible) notifyItemChanged(0);
        }

        @NonNull
        @Override
        public ViewAllVH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_view_all, parent, false);
            int width = parent.getResources().getDimensionPixelSize(R.dimen.movie_card_width);
            int height = parent.getResources().getDimensionPixelSize(R.dimen.movie_view_all_height);
            // Fixed pixel size from dimension resources, replacing whatever root params the
            // inflated layout had.
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(width, height);
            v.setLayoutParams(lp);
            return new ViewAllVH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewAllVH holder, int position) {
            holder.itemView.setOnClickListener(view -> {
                // Reads the field at click time, so the click uses the section most recently
                // submitted.
                if (section != null) listener.onViewAll(section);
            });
        }

        @Override
        public int getItemCount() {
            return visible ? 1 : 0;
        }

        static class ViewAllVH extends RecyclerView.ViewHolder {
            ViewAllVH(@NonNull View v) {
                super(v);
                if (v instanceof MaterialCardView) {
                    MaterialCardView card = (MaterialCardView) v;
                    // Sets the starting stroke to match the current focus before any focus change
                    // happens.
                    updateViewAllStroke(card, card.hasFocus());
                    card.setOnFocusChangeListener((view, hasFocus) -> {
                        updateViewAllStroke(card, hasFocus);
                        view.setScaleX(1f);
                        view.setScaleY(1f);
                    });
                }
            }
        }

        private static void updateViewAllStroke(MaterialCardView card, boolean focused) {
            int color = ContextCompat.getColor(card.getContext(),
                    focused ? R.color.accent_blue : R.color.card_stroke);
            float density = card.getResources().getDisplayMetrics().density;
            card.setStrokeColor(color);
            // Example: density 2 gives 8 px when focused and 2 px otherwise; at density 0.4 the
            // unfocused width rounds to 0, and max raises it to 1.
            card.setStrokeWidth(Math.max(1, Math.round((focused ? 4f : 1f) * density)));
        }
    }
}
