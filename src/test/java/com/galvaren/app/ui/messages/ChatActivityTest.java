/*
 * Runs ChatActivity for user 3 against the stub server with the demo user (id 2) logged in. row
 * scrolls to a position and awaits its view holder. longPress returns the delete dialog's positive
 * button, and message reads a stored message under the server lock. The tests check row layout by
 * sender, sending and the server record it leaves, the delete scope offered by sender and read
 * state, guests being turned away, and how ChatAdapter renders created_at in several forms.
 */
package com.galvaren.app.ui.messages;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.*;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galvaren.app.*;
import com.galvaren.app.data.net.dto.MessageDto;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

/** The chat with one user; ChatAdapter's time rule and the delete scopes offered. */
public class ChatActivityTest extends AppTest {

    static ChatActivity open() {
        // user_id picks the partner, and user_name becomes the action-bar title.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("user_id", 3).putExtra("user_name", "Алиса");
        return Robolectric.buildActivity(ChatActivity.class, i).setup().get();
    }

    static View row(RecyclerView rv, int pos) {
        // A holder exists only for laid-out positions, so the row is scrolled into view first and
        // then awaited.
        rv.scrollToPosition(pos);
        await(() -> rv.findViewHolderForAdapterPosition(pos) != null);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    /** The confirm dialog's positive button. */
    static TextView longPress(RecyclerView rv, int pos) {
        row(rv, pos).performLongClick();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE);
    }

    static String message(int i) { synchronized (server()) { return server().data().getAsJsonArray("messages").get(i).toString(); } }

    static boolean tick(View row, int color) {
        ImageView t = row.findViewById(R.id.ticks);
        // The tick counts only when it is visible and its filter equals a fresh SRC_ATOP filter of
        // the given color.
        return t.getVisibility() == View.VISIBLE && new PorterDuffColorFilter(t.getResources().getColor(color), PorterDuff.Mode.SRC_ATOP).equals(t.getColorFilter());
    }

    @Test
    public void showsSendsAndDeletesMessagesThenStopsGuests() {
        logIn("demo", "demo123");
        ChatActivity chat = open();
        assertEquals("Алиса", chat.getSupportActionBar().getTitle());
        RecyclerView rv = chat.findViewById(R.id.rv);
        await(() -> rv.getAdapter().getItemCount() == 4);
        View mine = row(rv, 0), hers = row(rv, 2);
        assertEquals("Привет, Алиса! Что посмотреть вечером?", text(mine, R.id.text));
        // An own message is aligned to the end with a tick in the primary color, while an incoming
        // one has no ticks and shows the left avatar.
        assertTrue((((LinearLayout) mine).getGravity() & Gravity.END) == Gravity.END && tick(mine, R.color.md_theme_primary));
        assertTrue(hers.findViewById(R.id.ticks).getVisibility() == View.GONE && hers.findViewById(R.id.avatar_left).getVisibility() == View.VISIBLE);
        assertEquals("11.12.2026 09:30", text(hers, R.id.time));

        TextView et = chat.findViewById(R.id.et);
        // A whitespace-only text must not be sent, which the zero toast count below confirms.
        et.setText("   ");
        chat.findViewById(R.id.btn_send).performClick(); // the stub would refuse it: "Не удалось отправить"
        et.setText("Как дела?");
        chat.findViewById(R.id.btn_send).performClick();
        await(() -> rv.getAdapter().getItemCount() == 5);
        assertEquals(0, ShadowToast.shownToastCount());
        // The newly sent message is still unread, so its tick uses the outline color.
        assertTrue(tick(row(rv, 4), R.color.md_theme_outline));
        // The sent message is stored at index 9 with sender 2, recipient 3 and is_read false.
        assertTrue(message(9).matches(".*\"sender_id\":2,\"recipient_id\":3,\"text\":\"Как дела\\?\".*\"is_read\":false.*"));
        synchronized (server()) { // the other user's notification for the dialog
            assertTrue(server().data().getAsJsonArray("notifications").toString().contains("\"user_id\":3,\"type\":\"message\",\"id\":3,\"conversation_id\":101,"));
        }

        // The own unread message just sent offers "delete for everyone". That delete removes it
        // from the server, which goes back to 9 messages.
        TextView all = longPress(rv, 4);
        assertEquals("Удалить у всех", all.getText().toString());
        all.performClick();
        await(() -> "Сообщение удалено".equals(ShadowToast.getTextOfLatestToast()) && rv.getAdapter().getItemCount() == 4);
        synchronized (server()) { assertEquals(9, server().data().getAsJsonArray("messages").size()); }
        // An incoming message offers only "delete for me", which adds user 2 to its hidden_for
        // list instead of removing it.
        TextView me = longPress(rv, 2);
        assertEquals("Удалить у себя", me.getText().toString());
        me.performClick();
        await(() -> rv.getAdapter().getItemCount() == 3);
        assertTrue(message(2).contains("\"hidden_for\":[2]"));

        DemoNewsApp.get().session().clear();
        // Without a session the chat finishes right away and shows the login-required toast.
        assertTrue(open().isFinishing());
        assertEquals("Нужна авторизация", ShadowToast.getTextOfLatestToast());
    }

    static MessageDto msg(int sender, boolean out, boolean read, Object created) {
        MessageDto m = new MessageDto();
        // The id is fixed at 50, and created may be a number, a string or null.
        m.id = 50; m.sender_id = sender; m.is_out = out; m.is_read = read; m.created_at = created;
        return m;
    }

    @Test
    public void deleteScopesFollowSenderAndReadState() {
        logIn("demo", "demo123");
        RecyclerView rv = open().findViewById(R.id.rv);
        await(() -> rv.getAdapter().getItemCount() == 4);
        // incoming unread, own (by sender id) unread, own read
        ((ChatAdapter) rv.getAdapter()).submit(new MessageDto[]{msg(3, false, false, null), msg(2, false, false, null), msg(2, true, true, null)});
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < 3; i++) offered.add(longPress(rv, i).getText().toString());
        // Only an own message that is still unread offers "delete for everyone". Ownership is
        // judged by sender_id even when is_out is false. An incoming message and an own read
        // message offer only "delete for me".
        assertEquals(List.of("Удалить у себя", "Удалить у всех", "Удалить у себя"), offered);
    }

    @Test
    public void chatTimeReadsSecondsMillisAndSqlDates() {
        TimeZone saved = TimeZone.getDefault();
        // UTC makes the expected times fixed, and the finally block restores the old zone for
        // other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // The adapter treats user 2 as its own user, and nulls go in for the other two
            // arguments, which binding here does not need.
            ChatAdapter adapter = new ChatAdapter(2, null, null);
            // A parent themed with the app theme lets the row layout inflate with its theme
            // attributes.
            FrameLayout parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_DemoNews));
            List<String> out = new ArrayList<>();
            // Seconds as a double, seconds as a string and milliseconds as a string all give the
            // same minute. The SQL-style string parses despite its leading space, and "abc" and
            // null give empty text.
            for (Object in : new Object[]{1700000000.0, "1700000000", "1700000000000", " 2026-12-10 18:00:00", "abc", null}) {
                adapter.submit(new MessageDto[]{msg(3, false, true, in)});
                ChatAdapter.VH h = adapter.onCreateViewHolder(parent, 0);
                adapter.onBindViewHolder(h, 0);
                out.add(h.time.getText().toString());
            }
            assertEquals(List.of("14.11.2023 22:13", "14.11.2023 22:13", "14.11.2023 22:13", "10.12.2026 18:00", "", ""), out);
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
