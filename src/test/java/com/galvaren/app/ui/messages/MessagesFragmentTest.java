/*
 * Starts MainActivity with push_target "messages" and drives the fragment tagged "messages"
 * against the stub server. The first test goes from the guest prompt to login, then checks the two
 * dialog rows, opening a chat and hiding a dialog for the user. The second test holds the server
 * lock while screens are destroyed, so their answers arrive after the screen is gone. It then
 * checks that the delete sent before leaving still reaches the server.
 */
package com.galvaren.app.ui.messages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galvaren.app.*;
import com.galvaren.app.ui.MainActivity;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The dialogs MainActivity shows for push_target "messages". */
public class MessagesFragmentTest extends AppTest {

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    @Test
    public void guestLogsInThenOpensAndDeletesDialogs() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("push_target", "messages");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("messages") != null);
        View root = main.getSupportFragmentManager().findFragmentByTag("messages").requireView();
        // A guest sees the empty_auth prompt, and its login button opens the fragment tagged
        // "login".
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_auth).getVisibility());
        root.findViewById(R.id.btn_login).performClick();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("login") != null);

        // The login happens outside the UI, yet the list still fills with two dialogs and the
        // prompt hides without reopening the screen.
        logIn("demo", "demo123");
        RecyclerView rv = root.findViewById(R.id.rv);
        await(() -> rv.getChildCount() == 2);
        assertEquals(View.GONE, root.findViewById(R.id.empty_auth).getVisibility());
        View bob = rv.getChildAt(0), alice = rv.getChildAt(1);
        assertEquals("Борис Смирнов|Пойдём в кино в субботу?", text(bob, R.id.name) + "|" + text(bob, R.id.last));
        // The first dialog shows no unread badge, while the second shows 2.
        assertEquals(View.GONE, bob.findViewById(R.id.badge).getVisibility());
        assertEquals("Алиса Иванова|Напиши, как тебе!|2", text(alice, R.id.name) + "|" + text(alice, R.id.last) + "|" + text(alice, R.id.badge));

        // Clicking the second row starts ChatActivity with that user's id, name and an avatar URL
        // ending in /files/avatar.png.
        alice.performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(3, chat.getIntExtra("user_id", 0));
        assertEquals("Алиса Иванова", chat.getStringExtra("user_name"));
        assertTrue(chat.getStringExtra("user_avatar").endsWith("/files/avatar.png"));

        // Confirming the delete leaves one row in the list and adds user 2 to the conversation's
        // hidden_for list, while the conversation itself stays.
        alice.performLongClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Удалить диалог с \"Алиса Иванова\"?", text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> "Диалог удалён".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, rv.getAdapter().getItemCount());
        synchronized (server()) {
            assertEquals("{\"id\":101,\"users\":[2,3],\"hidden_for\":[2]}",
                    server().data().getAsJsonArray("conversations").get(0).toString());
        }
    }

    @Test
    public void answersArrivingAfterTheUserLeftAreDropped() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("push_target", "messages");
        DemoNewsApp.get().session().saveAuth("expired", 2, "demo"); // the stub refuses the list
        synchronized (server()) { // each answer waits until the screen is destroyed
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, start).setup();
            await(() -> c.get().getSupportFragmentManager().findFragmentByTag("messages") != null);
            // Destroying the screen inside the lock means the list answer can only be sent after
            // the fragment is gone.
            c.pause().stop().destroy();
        }
        // After the lock is released, the blocked calls finish and their answers reach a destroyed
        // screen.
        awaitCalls();

        logIn("demo", "demo123");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, start).setup();
        await(() -> c.get().getSupportFragmentManager().findFragmentByTag("messages") != null);
        RecyclerView rv = c.get().getSupportFragmentManager().findFragmentByTag("messages").requireView().findViewById(R.id.rv);
        await(() -> rv.getChildCount() == 2);
        rv.getChildAt(1).performLongClick();
        // The delete is confirmed and the screen destroyed while answers are still held back by
        // the lock.
        synchronized (server()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            c.pause().stop().destroy();
        }
        awaitCalls();
        synchronized (server()) {
            // The conversation is hidden for user 2, so the request reached the server even though
            // its answer arrived too late to be shown.
            assertEquals("[2]", server().data().getAsJsonArray("conversations").get(0).getAsJsonObject().get("hidden_for").toString());
        }
    }
}
