/*
 * Lists conversations, each with a display name, the stripped text of the last message, an avatar
 * and an unread badge. Taps and long presses go to the Listener given at construction, which
 * decides how to open or delete the dialog; removeConversation then drops a deleted row locally.
 */
package com.galvaren.app.ui.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvaren.app.R;
import com.galvaren.app.data.net.dto.DialogDto;
import com.galvaren.app.util.AvatarLoader;
import com.galvaren.app.util.HtmlUtils;

import java.util.ArrayList;
import java.util.List;

public class DialogsAdapter extends RecyclerView.Adapter<DialogsAdapter.VH> {

    public interface Listener {
        void onOpenDialog(DialogDto dialog);
        /** Long press action: delete dialog */
        void onDeleteDialog(DialogDto dialog);
    }

    private final List<DialogDto> items = new ArrayList<>();
    private final Listener listener;

    public DialogsAdapter(Listener listener) {
        this.listener = listener;
    }

    public void submit(DialogDto[] data) {
        items.clear();
        if (data != null) for (DialogDto d : data) items.add(d);
        notifyDataSetChanged();
    }

    /**
     * Matches on conversation_id and removes only the first match; ids of 0 or less do nothing.
     */
    public void removeConversation(int conversation_id) {
        if (conversation_id <= 0) return;
        for (int i = 0; i < items.size(); i++) {
            DialogDto d = items.get(i);
            if (d != null && d.conversation_id == conversation_id) {
                items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView avatar; TextView name, last; TextView badge;
        VH(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            last = itemView.findViewById(R.id.last);
            badge = itemView.findViewById(R.id.badge);
        }
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dialog, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        DialogDto d = items.get(pos);
        // fullname is shown when non-empty, otherwise name.
        h.name.setText((d.fullname != null && !d.fullname.isEmpty()) ? d.fullname : d.name);
        // A dialog with no last message shows an empty preview.
        h.last.setText(HtmlUtils.stripHtml(d.last == null ? "" : d.last.text));
        AvatarLoader.load(h.avatar, d.foto);

        // The badge hides for zero or negative counts; both branches set visibility because
        // holders are recycled.
        if (d.unread_count > 0) {
            h.badge.setVisibility(View.VISIBLE);
            h.badge.setText(String.valueOf(d.unread_count));
        } else {
            h.badge.setVisibility(View.GONE);
        }

        // Both handlers capture the bound item itself rather than its position, so they stay
        // correct after other rows are removed, and each bind replaces them.
        h.itemView.setOnClickListener(v -> listener.onOpenDialog(d));

        // long press -> delete conversation
        h.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onDeleteDialog(d);
            return true;
        });
    }

    @Override public int getItemCount() { return items.size(); }
}
