/*
 * Lists notifications and routes taps to Listener: a news item opens by its id, a message item
 * opens the chat for its from_user_id, and other types show a generic row that cannot be clicked.
 * submit replaces the list. get and removeAt are bounds-checked helpers that the fragment's
 * swipe-to-delete uses, and removeAt notifies a single removal so the row animates out.
 */
package com.galvaren.app.ui.notifications;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvaren.app.R;
import com.galvaren.app.data.net.dto.NotificationDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.VH> {

    public interface Listener {
        void onOpenNews(int newsId);
        void onOpenChat(int userId);
    }

    private final List<NotificationDto> items = new ArrayList<>();
    private final Listener listener;

    public NotificationsAdapter(Listener listener) {
        this.listener = listener;
    }

    public void submit(NotificationDto[] data) {
        items.clear();
        if (data != null) items.addAll(Arrays.asList(data));
        notifyDataSetChanged();
    }

    public NotificationDto get(int pos) {
        // Out-of-range positions, including RecyclerView.NO_POSITION (-1), give null instead of
        // throwing.
        if (pos < 0 || pos >= items.size()) return null;
        return items.get(pos);
    }

    public void removeAt(int pos) {
        // Out-of-range positions are ignored, so a stale position changes nothing.
        if (pos < 0 || pos >= items.size()) return;
        items.remove(pos);
        notifyItemRemoved(pos);
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        NotificationDto n = items.get(pos);

        // Comparing against the literal keeps a null type from throwing; it falls through to the
        // generic branch.
        if ("news".equals(n.type)) {
            h.title.setText("Новая новость: " + (n.title == null ? "" : n.title));
            h.sub.setText(n.date == null ? "" : n.date);
            h.itemView.setOnClickListener(v -> listener.onOpenNews(n.id));
        } else if ("message".equals(n.type)) {
            h.title.setText("Новое сообщение от: " + (n.from_user_name == null ? "" : n.from_user_name));
            h.sub.setText("Непрочитано: " + n.unread_count);
            h.itemView.setOnClickListener(v -> listener.onOpenChat(n.from_user_id));
        } else {
            h.title.setText("Уведомление");
            h.sub.setText("");
            // The click handler is cleared because holders are recycled and would otherwise keep a
            // handler from an earlier news or message row.
            h.itemView.setOnClickListener(null);
        }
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
