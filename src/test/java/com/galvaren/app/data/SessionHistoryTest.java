/*
 * Checks SessionManager's stored fields and the AuthState that DemoNewsApp publishes from them.
 * Checks that HistoryManager keeps viewed ids without repeats or invalid values and that a new
 * instance reads the same list.
 */
package com.galvaren.app.data;

import static org.junit.Assert.*;

import com.galvaren.app.AppTest;
import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.data.model.AuthState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The session (with DemoNewsApp.auth) and the viewing history the account screens rest on. */
public class SessionHistoryTest extends AppTest {
    private static AuthState auth() { return DemoNewsApp.get().auth().getValue(); }

    @Test
    public void sessionSaveClearAndLoggedInOnTokenAlone() {
        SessionManager s = DemoNewsApp.get().session();
        // Auth state reaches the main thread through the looper, so every check of it runs through
        // await instead of reading it at once.
        await(() -> auth() != null && !auth().loggedIn);
        s.saveAuth("tok1", 7, "ann", "a.png");
        assertEquals("tok1 7 ann a.png", s.token() + " " + s.userId() + " " + s.userName() + " " + s.userAvatar());
        await(() -> auth().loggedIn && auth().userId == 7 && auth().userName.equals("ann"));
        s.saveAuth("tok2", 0, null); // the token alone makes a session
        assertTrue(s.isLoggedIn());
        // An empty token ends the session even though the id and name are given.
        s.saveAuth("", 7, "ann", "a.png");
        assertFalse(s.isLoggedIn());
        s.saveAuth("tok3", 7, "ann", "a.png");
        s.clear();
        // After clear, the name and avatar read back as empty strings, which gives the two
        // trailing spaces.
        assertEquals("false 0  ", s.isLoggedIn() + " " + s.userId() + " " + s.userName() + " " + s.userAvatar());
        await(() -> !auth().loggedIn && auth().userId == 0 && auth().userName.isEmpty());
    }

    @Test
    public void historyIsNewestFirstWithoutRepeats() {
        HistoryManager h = DemoNewsApp.get().history();
        // Ids 0 and -2 are left out, and 3 and 5 appear once each even though they are added
        // twice.
        for (int id : new int[]{5, 3, 9, 0, -2, 3, 5}) h.add(id);
        assertEquals(List.of(5, 3, 9), h.getIds());
        assertEquals(List.of(5, 3, 9), new HistoryManager(RuntimeEnvironment.getApplication()).getIds());
    }
}
