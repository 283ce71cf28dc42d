/*
 * Shows one conversation with the user whose id arrives in the intent, after checking that a
 * session is logged in. onCreate builds the toolbar, the message list and the send button, then
 * load() fills a ChatAdapter from MessagesRepository. Sending and deleting each run an
 * asynchronous request and, on success, change the adapter in place and ask the app to refresh its
 * badges. A long tap on a row comes back from the adapter into onMessageLongTap, which picks the
 * allowed delete scope and hands it to deleteMessage.
 */
package com.galvaren.app.ui.messages;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.MessageDto;
import com.galvaren.app.data.repo.MessagesRepository;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatActivity extends AppCompatActivity {
    /**
     * Intent keys read in onCreate; a missing user id defaults to 0, which closes the screen.
     */
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_USER_AVATAR = "user_avatar";

    /**
     * One repository per screen, shared by load, send and delete.
     */
    private final MessagesRepository repo = new MessagesRepository();
    /**
     * Id of the other participant, fixed in onCreate and reused by every later request.
     */
    private int userId;
    private ChatAdapter adapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // finish() does not stop onCreate by itself, so the return keeps the rest of setup from
        // running.
        if(!DemoNewsApp.get().session().isLoggedIn()) {
            Toast.makeText(this, "Нужна авторизация", Toast.LENGTH_SHORT).show();
            finish(); return;
        }

        userId = getIntent().getIntExtra(EXTRA_USER_ID, 0);
        String userName = getIntent().getStringExtra(EXTRA_USER_NAME);
        String userAvatar = getIntent().getStringExtra(EXTRA_USER_AVATAR);
        String myAvatar = DemoNewsApp.get().session().userAvatar();
        // A missing or non-positive id would leave every request without a target, so the screen
        // closes before any views are wired.
        if(userId <= 0){
            finish();
            return;
        }

        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tb.setNavigationOnClickListener(v -> finish());
        getSupportActionBar().setTitle(userName == null ? "Чат" : userName);

        RecyclerView rv = findViewById(R.id.rv);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages at the bottom and pins a short list
        // there.
        lm.setStackFromEnd(true);
        rv.setLayoutManager(lm);
        // The session user id lets the adapter tell outgoing rows from incoming ones; the two
        // avatars are used when a message carries none.
        adapter = new ChatAdapter(DemoNewsApp.get().session().userId(), myAvatar, userAvatar);
        rv.setAdapter(adapter);
        adapter.setListener((m, position) -> onMessageLongTap(m, rv));

        TextInputEditText et = findViewById(R.id.et);
        MaterialButton btnSend = findViewById(R.id.btn_send);
        btnSend.setOnClickListener(v -> {
            // Whitespace-only input counts as empty and sends nothing; the field is cleared at
            // once, before the server replies.
            String text = et.getText()==null ? "" : et.getText().toString().trim();
            if(text.isEmpty()) return;
            et.setText("");
            repo.send(userId, text).enqueue(new Callback<ApiResponse<MessageDto>>() {
                @Override public void onResponse(Call<ApiResponse<MessageDto>> call, Response<ApiResponse<MessageDto>> resp) {
                    // Retrofit delivers these callbacks on the Android main thread, so the adapter
                    // can be changed here. Only a successful reply whose body has ok set and
                    // non-null data is appended, then the list scrolls to that new last row.
                    if(resp.isSuccessful() && resp.body()!=null && resp.body().ok && resp.body().data != null){
                        adapter.add(resp.body().data);
                        rv.scrollToPosition(adapter.getItemCount()-1);
                        // Any error from the badge refresh is swallowed so the sent message still
                        // stays on screen.
                        try { DemoNewsApp.get().notifyBadgesChanged(); } catch (Throwable ignored) {}
                    } else {
                        Toast.makeText(ChatActivity.this, "Не удалось отправить", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override public void onFailure(Call<ApiResponse<MessageDto>> call, Throwable t) {
                    Toast.makeText(ChatActivity.this, "Сеть недоступна: "+t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        });

        load();
    }

    private void onMessageLongTap(MessageDto m, RecyclerView rv){
        try {
            int myId = DemoNewsApp.get().session().userId();
            // Same outgoing rule as ChatAdapter uses to place bubbles; keep the two in step or the
            // dialog offered won't match the bubble's side.
            boolean out = m.is_out || (myId > 0 && m.sender_id == myId);

            // Входящее сообщение: можно удалить только у себя.
            if(!out){
                new MaterialAlertDialogBuilder(this)
                        .setTitle("Сообщение")
                        .setMessage("Удалить это сообщение у себя?")
                        .setPositiveButton("Удалить у себя", (d,w)-> deleteMessage(m, "me", rv))
                        .setNegativeButton("Отмена", null)
                        .show();
                return;
            }

            // Моё сообщение: "удалить у всех" доступно ТОЛЬКО если ещё НЕ прочитано.
            if(!m.is_read){
                new MaterialAlertDialogBuilder(this)
                        .setTitle("Сообщение")
                        .setMessage("Сообщение ещё не прочитано. Удалить у всех?")
                        .setPositiveButton("Удалить у всех", (d,w)-> deleteMessage(m, "all", rv))
                        .setNegativeButton("Отмена", null)
                        .show();
            } else {
                new MaterialAlertDialogBuilder(this)
                        .setTitle("Сообщение")
                        .setMessage("Сообщение уже прочитано. Можно удалить только у себя.")
                        .setPositiveButton("Удалить у себя", (d,w)-> deleteMessage(m, "me", rv))
                        .setNegativeButton("Отмена", null)
                        .show();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Scope is "me" or "all", as chosen in onMessageLongTap, and goes to the repository unchanged.
     */
    private void deleteMessage(MessageDto m, String scope, RecyclerView rv){
        // Rows without a positive id cannot be addressed on the server, so no request is made.
        if(m.id <= 0){
            Toast.makeText(this, "Не удалось удалить: нет ID", Toast.LENGTH_SHORT).show();
            return;
        }
        repo.deleteMessage(m.id, scope).enqueue(new Callback<ApiResponse<Object>>() {
            @Override public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> resp) {
                if(resp.isSuccessful() && resp.body()!=null && resp.body().ok){
                    // The row is removed locally only after the server confirms.
                    adapter.removeById(m.id);
                    // Math.max keeps the index at 0 for an empty list, where the scroll is skipped
                    // anyway; with 5 rows left it scrolls to index 4.
                    int pos = Math.max(0, adapter.getItemCount()-1);
                    if(adapter.getItemCount() > 0) rv.scrollToPosition(pos);
                    try { DemoNewsApp.get().notifyBadgesChanged(); } catch (Throwable ignored) {}
                    Toast.makeText(ChatActivity.this, "Сообщение удалено", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ChatActivity.this, "Не удалось удалить сообщение", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                Toast.makeText(ChatActivity.this, "Сеть недоступна: "+t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks the repository for this conversation, passing null and 50 as its other arguments.
     * submit replaces the whole list, so rows added earlier by send are replaced by the server
     * reply; a null data array leaves the list empty.
     */
    private void load(){
        repo.messages(userId, null, 50).enqueue(new Callback<ApiResponse<MessageDto[]>>() {
            @Override public void onResponse(Call<ApiResponse<MessageDto[]>> call, Response<ApiResponse<MessageDto[]>> resp) {
                if(resp.isSuccessful() && resp.body()!=null && resp.body().ok){
                    adapter.submit(resp.body().data);
                    try { DemoNewsApp.get().notifyBadgesChanged(); } catch (Throwable ignored) {}
                }
            }
            // A failed load leaves the list as it was, with no message shown.
            @Override public void onFailure(Call<ApiResponse<MessageDto[]>> call, Throwable t) {}
        });
    }
}
