/*
 * Backs a RecyclerView with its own list of actor entries: submit replaces them and redraws every
 * row, onBindViewHolder fills the name and photo, and each row's click passes its entry to the
 * listener. Null entries and null names show as blank rows instead of failing.
 */
package com.galvaren.app.ui.post.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvaren.app.R;
import com.galvaren.app.data.net.dto.ActorDto;
import com.galvaren.app.util.PersonImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Row of actor photos with names; a tap reports the actor.
 */
public class ActorAdapter extends RecyclerView.Adapter<ActorAdapter.VH> {

    /**
     * The entry handed back may be null when the submitted array held a null.
     */
    public interface Listener {
        void onClick(ActorDto actor);
    }

    /**
     * Owned by the adapter; addAll copies the array's entries, so later edits to the caller's
     * array do not show until the next submit.
     */
    private final List<ActorDto> items = new ArrayList<>();
    private final Listener listener;

    public ActorAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the whole list; a null array leaves it empty.
     */
    public void submit(ActorDto[] data) {
        items.clear();
        if (data != null) items.addAll(Arrays.asList(data));
        // Every row is rebound, since no diff between old and new lists is computed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_actor, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        ActorDto a = items.get(position);
        h.name.setText(a == null || a.name == null ? "" : a.name);
        // For a null entry, null is passed on and the loader decides what to show.
        PersonImageLoader.load(h.photo, a == null ? null : a.photo);
        // Set on every bind because a recycled holder would otherwise keep the previous actor's
        // listener; each lambda captures the entry of this bind.
        h.itemView.setOnClickListener(v -> {
            // With a null listener the tap is accepted but nothing happens.
            if (listener != null) listener.onClick(a);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name;

        VH(@NonNull View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.iv_actor_photo);
            name = itemView.findViewById(R.id.tv_actor_name);
        }
    }
}
