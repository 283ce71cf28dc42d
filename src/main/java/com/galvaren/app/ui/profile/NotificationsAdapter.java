package com.galvaren.app.ui.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvaren.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of locally built notification items; a tap hands the item back to the screen, which routes
 * it by type.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.VH> {

    public interface Listener {
        void onClick(NotificationItem item);
    }

    private final List<NotificationItem> items = new ArrayList<>();
    private final Listener listener;

    public NotificationsAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Copies the list, so later changes to the caller's list do not show; null clears the rows.
     */
    public void submit(List<NotificationItem> data) {
        items.clear();
        if (data != null) items.addAll(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        NotificationItem n = items.get(pos);
        h.title.setText(n.title == null ? "" : n.title);
        h.sub.setText(n.subtitle == null ? "" : n.subtitle);
        h.itemView.setOnClickListener(v -> listener.onClick(n));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView title;
        TextView sub;

        VH(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.nt_title);
            sub = itemView.findViewById(R.id.nt_sub);
        }
    }
}
