/*
 * Shows the signed-in user's conversations in a pull-to-refresh list, or a login prompt when no
 * session is active. onViewCreated renders and loads once, and again on every auth change. render
 * swaps the prompt and the list by session state. load fetches the dialogs asynchronously through
 * MessagesRepository, fills DialogsAdapter and toggles the empty placeholder. As the adapter's
 * listener, onOpenDialog starts ChatActivity with the partner's id, display name and avatar.
 * onDeleteDialog asks for confirmation, removes the row at once, deletes it on the server and
 * reloads if that fails.
 */
package com.galvaren.app.ui.messages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.DialogDto;
import com.galvaren.app.data.repo.MessagesRepository;
import com.galvaren.app.ui.MainActivity;
import com.galvaren.app.ui.profile.LoginDialogFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessagesFragment extends Fragment implements DialogsAdapter.Listener {

    /**
     * Doubles as the list container whose visibility render toggles, and its refresh spinner is
     * the loading indicator that load turns on and each callback turns off.
     */
    private SwipeRefreshLayout swipe;
    private DialogsAdapter adapter;
    private View emptyAuth;
    /**
     * Optional placeholder: every use is null-checked, so a layout without empty_dialogs still
     * works.
     */
    private View emptyDialogs;

    private final MessagesRepository repo = new MessagesRepository();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_messages, container, false);

        swipe = v.findViewById(R.id.swipe);
        RecyclerView rv = v.findViewById(R.id.rv);
        emptyAuth = v.findViewById(R.id.empty_auth);
        emptyDialogs = v.findViewById(R.id.empty_dialogs);
        View btnLogin = v.findViewById(R.id.btn_login);

        btnLogin.setOnClickListener(view ->
                new LoginDialogFragment().show(getParentFragmentManager(), "login")
        );

        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new DialogsAdapter(this);
        rv.setAdapter(adapter);

        // A pull calls load; when logged out, load just stops the spinner, so the gesture ends at
        // once without a request.
        swipe.setOnRefreshListener(this::load);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every auth change re-renders and reloads, tied to the view's lifecycle, so logging in or
        // out swaps the prompt and the list without recreating the fragment.
        DemoNewsApp.get().auth().observe(getViewLifecycleOwner(), state -> {
            render();
            load();
        });

        // Initial pass so the screen matches the current session even if no auth change arrives.
        render();
        load();
    }

    private void render() {
        DemoNewsApp app = DemoNewsApp.get();
        boolean logged = app.session().isLoggedIn();

        // Logged out shows the prompt and hides the list container; logged in does the reverse.
        emptyAuth.setVisibility(logged ? View.GONE : View.VISIBLE);
        swipe.setVisibility(logged ? View.VISIBLE : View.GONE);
        // Пока списка нет - empty скрываем
        if (emptyDialogs != null) emptyDialogs.setVisibility(View.GONE);
    }

    private void load() {
        DemoNewsApp app = DemoNewsApp.get();
        if (!app.session().isLoggedIn()) {
            swipe.setRefreshing(false);
            return;
        }

        swipe.setRefreshing(true);

        repo.dialogs().enqueue(new Callback<ApiResponse<DialogDto[]>>() {
            @Override
            public void onResponse(Call<ApiResponse<DialogDto[]>> call, Response<ApiResponse<DialogDto[]>> resp) {
                swipe.setRefreshing(false);

                // A non-2xx status, a missing body and ok == false are handled the same way: a
                // toast and the empty placeholder, with the adapter left as it was.
                if (!resp.isSuccessful() || resp.body() == null || !resp.body().ok) {
                    // A screen the user has left shows nothing.
                    if (!isAdded()) return;
                    Toast.makeText(requireContext(), "Не удалось загрузить диалоги", Toast.LENGTH_SHORT).show();
                    if (emptyDialogs != null) emptyDialogs.setVisibility(View.VISIBLE);
                    return;
                }

                DialogDto[] data = resp.body().data;
                adapter.submit(data);

                if (emptyDialogs != null) {
                    // The placeholder shows for null or zero-length data, e.g. 0 dialogs show it
                    // and 3 dialogs hide it.
                    emptyDialogs.setVisibility((data == null || data.length == 0) ? View.VISIBLE : View.GONE);
                }

                // После загрузки диалогов обновим бейджи.
                try {
                    // Any Throwable from the badge refresh is swallowed so it cannot escape the
                    // callback after the list is filled.
                    DemoNewsApp.get().notifyBadgesChanged();
                } catch (Throwable ignore) {}
            }

            @Override
            public void onFailure(Call<ApiResponse<DialogDto[]>> call, Throwable t) {
                swipe.setRefreshing(false);
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Сеть недоступна: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                if (emptyDialogs != null) emptyDialogs.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onOpenDialog(DialogDto d) {
        if (d == null) return;

        Intent i = new Intent(requireContext(), ChatActivity.class);
        i.putExtra("user_id", d.user_id);
        // The display name falls back to name when fullname is null or empty, e.g. fullname "" and
        // name "u42" send "u42".
        i.putExtra("user_name", (d.fullname == null || d.fullname.isEmpty()) ? d.name : d.fullname);
        i.putExtra("user_avatar", d.foto);
        startActivity(i);
    }

    @Override
    public void onDeleteDialog(DialogDto d) {
        if (d == null) return;

        DemoNewsApp app = DemoNewsApp.get();
        // Deleting needs a session; when logged out, the login dialog opens instead of the
        // confirmation.
        if (!app.session().isLoggedIn()) {
            new LoginDialogFragment().show(getParentFragmentManager(), "login");
            return;
        }

        // Name for the prompt: fullname, else name, else the generic word on the next line, so the
        // message never shows null.
        String safeName = (d.fullname != null && !d.fullname.isEmpty()) ? d.fullname : d.name;
        if (safeName == null || safeName.isEmpty()) safeName = "диалог";

        new AlertDialog.Builder(requireContext())
                .setTitle("Удалить диалог")
                .setMessage("Удалить диалог с \"" + safeName + "\"?")
                .setNegativeButton("Отмена", (dialog, which) -> {})
                .setPositiveButton("Удалить", (dialog, which) -> {
                    // The local removal and the server call both key on conversation_id, not
                    // user_id.
                    int cid = d.conversation_id;

                    // UI сразу убираем
                    adapter.removeConversation(cid);
                    // The placeholder is recomputed from the adapter count right after the
                    // optimistic removal, e.g. removing the last of 1 row shows it.
                    if (emptyDialogs != null) emptyDialogs.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

                    // Удаляем диалог на сервере.
                    repo.deleteDialog(cid).enqueue(new Callback<ApiResponse<Object>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                            // A screen the user has left neither reports nor reloads.
                            if (!isAdded()) return;
                            if (!response.isSuccessful() || response.body() == null || !response.body().ok) {
                                Toast.makeText(requireContext(), "Не удалось удалить диалог", Toast.LENGTH_SHORT).show();
                                load(); // если не удалось - подтянем актуальное состояние
                                return;
                            }
                            Toast.makeText(requireContext(), "Диалог удалён", Toast.LENGTH_SHORT).show();
                            try {
                                // Badges refresh only when hosted in MainActivity; any error there
                                // is swallowed.
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).updateBadges();
                                }
                            } catch (Throwable ignore) {}
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                            if (!isAdded()) return;
                            Toast.makeText(requireContext(), "Сеть недоступна: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                            // A network failure also reloads, so the list again reflects what the
                            // server returns.
                            load();
                        }
                    });
                })
                .show();
    }
}
