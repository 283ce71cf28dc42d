/*
 * Shows the signed-in user's notifications, reloaded on every onResume; when logged out, the list
 * is cleared and a login text is shown instead. Swiping a row either way removes it locally, asks
 * the server to hide it without waiting on the result, then refreshes the empty state and the
 * host's badges. Taps come back through the adapter's Listener and open PostDetailActivity for
 * news or ChatActivity for messages. updateEmpty decides the placeholder from a fetched array when
 * given, otherwise from the adapter's current count.
 */
package com.galvaren.app.ui.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.NotificationDto;
import com.galvaren.app.data.repo.NotificationsRepository;
import com.galvaren.app.ui.MainActivity;
import com.galvaren.app.ui.login.LoginActivity;
import com.galvaren.app.ui.messages.ChatActivity;
import com.galvaren.app.ui.post.PostDetailActivity;
import com.galvaren.app.ui.profile.LoginDialogFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationsFragment extends Fragment implements NotificationsAdapter.Listener {

    /**
     * Visible only when logged out; tapping it opens LoginActivity, while btn_login opens the
     * login dialog.
     */
    private TextView tvNeedLogin;
    private TextView tvEmpty;
    private View emptyContainer;
    private NotificationsAdapter adapter;

    private final NotificationsRepository repo = new NotificationsRepository();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notifications, container, false);

        tvNeedLogin = v.findViewById(R.id.tv_need_login);
        tvEmpty = v.findViewById(R.id.tv_empty);
        emptyContainer = v.findViewById(R.id.empty_container);
        View btnLogin = v.findViewById(R.id.btn_login);

        btnLogin.setOnClickListener(view -> new LoginDialogFragment().show(getParentFragmentManager(), "login"));

        RecyclerView rv = v.findViewById(R.id.rv_notifications);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new NotificationsAdapter(this);
        rv.setAdapter(adapter);

        // Swipe-to-delete
        ItemTouchHelper ith = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            // The callback is built with drag flags 0 and LEFT|RIGHT swipe flags, so rows cannot
            // be dragged and a swipe either way deletes; returning false declines any move.
            @Override
            public boolean onMove(@NonNull RecyclerView rv2, @NonNull RecyclerView.ViewHolder vh, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder vh, int dir) {
                // If the row is already gone, the position is NO_POSITION; get then returns null
                // and removeAt does nothing, so no server call follows.
                int pos = vh.getBindingAdapterPosition();
                NotificationDto removed = adapter.get(pos);
                adapter.removeAt(pos);
                Toast.makeText(requireContext(), "Уведомление удалено", Toast.LENGTH_SHORT).show();

                if (removed != null) {
                    DemoNewsApp app = DemoNewsApp.get();
                    if (app.session().isLoggedIn()) {
                        // На сервере помечаем уведомление скрытым.
                        String t = removed.type == null ? "" : removed.type;
                        // The hide key depends on type: news uses id and message uses
                        // conversation_id, e.g. a message with conversation_id 17 calls
                        // hide("message", 17); other types keep 0 and send nothing.
                        int id = 0;
                        if ("news".equals(t)) id = removed.id;
                        else if ("message".equals(t)) id = removed.conversation_id;
                        if (id > 0) {
                            // Both callbacks are empty, so the row stays removed locally whatever
                            // the server answers.
                            repo.hide(t, id).enqueue(new Callback<ApiResponse<Object>>() {
                                @Override
                                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {}
                                @Override
                                public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {}
                            });
                        }
                    }
                }
                // The no-argument form reads the adapter count, so removing the last row shows the
                // placeholder.
                updateEmpty();

                // Badges refresh only when hosted in MainActivity; any error is swallowed so the
                // swipe still completes.
                try {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).updateBadges();
                    }
                } catch (Throwable ignore) {}
            }
        });
        ith.attachToRecyclerView(rv);

        tvNeedLogin.setOnClickListener(view -> {
            Intent i = new Intent(requireContext(), LoginActivity.class);
            startActivity(i);
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume refreshes the list after returning from a post, a chat or a
        // login.
        load();
    }

    private void load() {
        DemoNewsApp app = DemoNewsApp.get();
        boolean logged = app.session().isLoggedIn();

        tvNeedLogin.setVisibility(logged ? View.GONE : View.VISIBLE);

        if (!logged) {
            // Logged out clears the list and hides the placeholder, so only the login text shows,
            // and no request is made.
            adapter.submit(new NotificationDto[0]);
            emptyContainer.setVisibility(View.GONE);
            return;
        }

        repo.notifications().enqueue(new Callback<ApiResponse<NotificationDto[]>>() {
            @Override
            public void onResponse(Call<ApiResponse<NotificationDto[]>> call,
                                   Response<ApiResponse<NotificationDto[]>> response) {
                // Every failure, like the network failure below, shows an empty list and the
                // placeholder, without a toast.
                if (!response.isSuccessful() || response.body() == null || !response.body().ok) {
                    adapter.submit(new NotificationDto[0]);
                    updateEmpty(new NotificationDto[0]);
                    return;
                }

                NotificationDto[] data = response.body().data;
                adapter.submit(data);
                updateEmpty(data);

                try {
                    // Badges refresh only after a successful load; errors there are swallowed.
                    DemoNewsApp.get().notifyBadgesChanged();
                } catch (Throwable ignore) {}
            }

            @Override
            public void onFailure(Call<ApiResponse<NotificationDto[]>> call, Throwable t) {
                adapter.submit(new NotificationDto[0]);
                updateEmpty(new NotificationDto[0]);
            }
        });
    }

    private void updateEmpty() {
        updateEmpty(null);
    }

    /**
     * A given array wins even when empty, and null falls back to the adapter count; e.g. null data
     * from the server clears the adapter, the count is 0 and the placeholder shows.
     */
    private void updateEmpty(NotificationDto[] data) {
        int size = 0;
        if (data != null) size = data.length;
        else if (adapter != null) size = adapter.getItemCount();
        boolean empty = size <= 0;
        if (emptyContainer != null) emptyContainer.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onOpenNews(int newsId) {
        Intent i = new Intent(requireContext(), PostDetailActivity.class);
        i.putExtra("id", newsId);
        startActivity(i);
    }

    @Override
    public void onOpenChat(int userId) {
        Intent i = new Intent(requireContext(), ChatActivity.class);
        // Only user_id is passed, without the name and avatar extras that MessagesFragment adds
        // when it opens a chat.
        i.putExtra("user_id", userId);
        startActivity(i);
    }
}
