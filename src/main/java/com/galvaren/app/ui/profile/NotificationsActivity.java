/*
 * Builds the notification list on demand by chaining two optional sources: posts newer than the
 * last post id already seen, and dialogs with unread messages. load starts the chain, and however
 * the news request ends it passes one shared list to loadMessages. loadMessages always finishes by
 * stopping the refresh spinner and submitting that list. A swipe reruns the same chain, and clicks
 * route each item by type to the post screen or a chat.
 */
package com.galvaren.app.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.DialogDto;
import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.data.repo.MessagesRepository;
import com.galvaren.app.data.repo.NewsRepository;
import com.galvaren.app.ui.messages.ChatActivity;
import com.galvaren.app.ui.post.PostDetailActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationsActivity extends AppCompatActivity implements NotificationsAdapter.Listener {
    private final MessagesRepository msgRepo = new MessagesRepository();
    private final NewsRepository newsRepo = new NewsRepository();
    private NotificationsAdapter adapter;
    private SwipeRefreshLayout swipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        swipe = findViewById(R.id.swipe);
        RecyclerView rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NotificationsAdapter(this);
        rv.setAdapter(adapter);
        // Pull-to-refresh reruns the whole chain; load sets the spinner itself, so the gesture and
        // the first load behave alike.
        swipe.setOnRefreshListener(this::load);

        load();
    }

    private void load() {
        swipe.setRefreshing(true);
        // A new list is made per load and filled first by news, then by messages, so news items
        // always come before message items.
        List<NotificationItem> list = new ArrayList<>();

        if (DemoNewsApp.get().settings().notifNewsEnabled()) {
            newsRepo.posts(null, 1, 10, "date", "", null).enqueue(new Callback<ApiResponse<PostDto[]>>() {
                @Override public void onResponse(@NonNull Call<ApiResponse<PostDto[]>> call, @NonNull Response<ApiResponse<PostDto[]>> response) {
                    // Only posts with an id above lastNewsId become items, and the largest id seen
                    // is saved so they are not reported again. With lastSeen 40 and posts 45, 42
                    // and 38, items are made for 45 and 42 and 45 is stored.
                    int lastSeen = DemoNewsApp.get().settings().lastNewsId();
                    int maxId = lastSeen;
                    if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().data != null) {
                        for (PostDto p : response.body().data) {
                            if (p.id > lastSeen) list.add(new NotificationItem(NotificationItem.TYPE_NEWS, "Новая новость", p.title, p.id));
                            if (p.id > maxId) maxId = p.id;
                        }
                        // The stored id only grows here; a failed or empty reply leaves it
                        // unchanged.
                        if (maxId > lastSeen) {
                            DemoNewsApp.get().settings().setLastNewsId(maxId);
                        }
                    }
                    loadMessages(list);
                }

                @Override public void onFailure(@NonNull Call<ApiResponse<PostDto[]>> call, @NonNull Throwable t) {
                    // A news failure adds nothing but still continues to messages, so the spinner
                    // is always stopped.
                    loadMessages(list);
                }
            });
        } else {
            loadMessages(list);
        }
    }

    private void loadMessages(List<NotificationItem> list) {
        // Message notifications need both the setting and a session; otherwise the news items
        // gathered so far are shown as they are.
        if (!DemoNewsApp.get().settings().notifMessagesEnabled() || !DemoNewsApp.get().session().isLoggedIn()) {
            swipe.setRefreshing(false);
            adapter.submit(list);
            return;
        }
        msgRepo.dialogs().enqueue(new Callback<ApiResponse<DialogDto[]>>() {
            @Override public void onResponse(@NonNull Call<ApiResponse<DialogDto[]>> call, @NonNull Response<ApiResponse<DialogDto[]>> response) {
                swipe.setRefreshing(false);
                if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().data != null) {
                    for (DialogDto d : response.body().data) {
                        if (d.unread_count > 0) {
                            String title = "Новое сообщение";
                            // The subtitle uses the full name when it is non-empty, otherwise the
                            // name, followed by the unread count; with 3 unread and an empty full
                            // name it reads as the name plus " • 3".
                            String sub = (d.fullname != null && !d.fullname.isEmpty() ? d.fullname : d.name) + " • " + d.unread_count;
                            // refId holds the other user's id here, which onClick passes to the
                            // chat.
                            list.add(new NotificationItem(NotificationItem.TYPE_MESSAGE, title, sub, d.user_id));
                        }
                    }
                }
                adapter.submit(list);
            }
            @Override public void onFailure(@NonNull Call<ApiResponse<DialogDto[]>> call, @NonNull Throwable t) {
                swipe.setRefreshing(false);
                adapter.submit(list);
            }
        });
    }

    @Override
    public void onClick(NotificationItem item) {
        if (item == null) return;
        if (NotificationItem.TYPE_NEWS.equals(item.type)) {
            Intent i = new Intent(this, PostDetailActivity.class);
            i.putExtra("id", item.refId);
            startActivity(i);
            return;
        }
        if (NotificationItem.TYPE_MESSAGE.equals(item.type)) {
            // The session is checked at click time, so an item built while logged in cannot open a
            // chat after the session has ended.
            if (!DemoNewsApp.get().session().isLoggedIn()) {
                Toast.makeText(this, "Нужна авторизация", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent i = new Intent(this, ChatActivity.class);
            i.putExtra("user_id", item.refId);
            // The chat gets a fixed title text rather than the name shown in the subtitle.
            i.putExtra("user_name", "Диалог");
            startActivity(i);
        }
    }
}
