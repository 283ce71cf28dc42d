/*
 * Displays user search results as rows with an avatar, a display name and a subtitle, and reports
 * a tapped user through Listener.onPick. submit replaces the whole list and redraws everything.
 * Each bind picks the title, loads the avatar with AvatarLoader and installs a click handler for
 * that row's user.
 */
package com.galvaren.app.ui.messages.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvaren.app.R;
import com.galvaren.app.data.net.dto.UserDto;
import com.galvaren.app.util.AvatarLoader;

import java.util.ArrayList;
import java.util.List;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.VH> {

    public interface Listener {
        void onPick(UserDto user);
    }

    private final List<UserDto> items = new ArrayList<>();
    private final Listener listener;

    public UsersAdapter(Listener listener) {
        this.listener = listener;
    }

    public void submit(UserDto[] data) {
        items.clear();
        // A null array leaves the list empty.
        if (data != null) for (UserDto u : data) items.add(u);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_search, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        UserDto u = items.get(position);

        // A null fullname counts as empty, so the title falls back to name; the subtitle is always
        // name, e.g. a user with no fullname shows name on both lines.
        String fullname = u.fullname != null ? u.fullname : "";
        h.name.setText(fullname.isEmpty() ? u.name : fullname);
        h.sub.setText(u.name);

        AvatarLoader.load(h.avatar, u.foto);

        // The handler is reset on every bind so a recycled holder reports its current user; with a
        // null listener, taps are ignored.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onPick(u);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;
        TextView sub;

        VH(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            sub = itemView.findViewById(R.id.sub);
        }
    }
}
