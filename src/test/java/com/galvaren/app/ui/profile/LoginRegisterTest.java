/*
 * Robolectric tests of the login dialog (tag "login") and of the register dialog (tag "register")
 * that its neutral button opens, shown from MainActivity's profile or from LoginActivity. Through
 * the AccountScreens helpers they type into fields and press the positive button, read tv_error,
 * and check the session, the app's auth value and the stub's users. LoginActivity finishes after a
 * successful login or registration, and the tests await that.
 */
package com.galvaren.app.ui.profile;

import static android.R.id.button1;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;

import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.ui.MainActivity;
import com.galvaren.app.ui.login.LoginActivity;
import com.galvaren.app.ui.post.PostDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Log in and register, with the checks of both dialogs. */
public class LoginRegisterTest extends AccountScreens {
    private static LoginActivity loginActivity(Intent i) { return Robolectric.buildActivity(LoginActivity.class, i).setup().get(); }

    private static Dialog registerDialog(LoginActivity l) {
        // button3 is the login dialog's neutral button; dialog idles the main looper, so the
        // register fragment is attached before the lookup.
        dialog(l, "login").findViewById(android.R.id.button3).performClick();
        return dialog(l, "register");
    }

    @Test
    public void loginFromProfileSavesSessionAndShowsUser() {
        MainActivity a = main(R.id.nav_profile).get();
        a.findViewById(R.id.btn_login).performClick();
        // Clicking btn_login on the profile shows the login dialog over MainActivity.
        Dialog d = dialog(a, "login");
        fill(d, button1, R.id.et_login, "demo", R.id.et_password, "demo123");
        // The dialog closes on success, and the session and profile fill in afterwards, hence the
        // awaits.
        await(() -> !d.isShowing());
        assertEquals("demo", session().userName());
        // The avatar is stored as an absolute URL under the stub's files.
        assertEquals(server().baseUrl().replace("api/", "files/avatar.png"), session().userAvatar());
        await(() -> DemoNewsApp.get().auth().getValue().userId == 2);
        await(() -> "Демо Пользователь".equals(text(a, R.id.profile_name)));
    }

    @Test
    public void guestBookmarkOnPostOpensLoginActivityThatChecksAndFinishesOnLogin() {
        PostDetailActivity p = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PostDetailActivity.class).putExtra("id", 5)).setup().get();
        p.findViewById(R.id.btn_favorite).performClick();
        LoginActivity l = loginActivity(started(p, LoginActivity.class));
        Dialog d = dialog(l, "login");
        // An empty login and password, an empty password, and a login of spaces all give the local
        // message without a request.
        for (String[] in : new String[][]{{"", ""}, {"alice", ""}, {"   ", "alice123"}}) {
            fill(d, button1, R.id.et_login, in[0], R.id.et_password, in[1]);
            assertEquals("Введите логин и пароль", text(d, R.id.tv_error));
        }
        fill(d, button1, R.id.et_login, "alice", R.id.et_password, "alice1234"); // the stub answers 401
        await(() -> "Неверный логин или пароль".equals(text(d, R.id.tv_error)));
        // A failed login saves no session and keeps the screen open.
        assertFalse(session().isLoggedIn() || l.isFinishing());
        fill(d, button1, R.id.et_login, "alice", R.id.et_password, "alice123");
        await(l::isFinishing);
        // alice is user 3 on the stub.
        assertEquals(3, session().userId());
    }

    @Test
    public void registerFromLoginActivityCreatesUserAndLogsIn() {
        LoginActivity l = loginActivity(null);
        Dialog r = registerDialog(l);
        assertFalse(l.isFinishing()); // swapping the dialogs does not close the screen
        ((CheckBox) r.findViewById(R.id.cb_privacy)).setChecked(true);
        // The optional fields are sent too; the new user gets id 5 on the stub.
        fill(r, button1, R.id.et_name, "kot", R.id.et_email, "kot@example.com", R.id.et_fullname, "Кот Котов", R.id.et_password, "123456");
        await(l::isFinishing);
        assertStubUser(5, "name", "kot", "fullname", "Кот Котов", "email", "kot@example.com", "password", "123456");
        assertEquals(5, session().userId());
        await(() -> DemoNewsApp.get().auth().getValue().loggedIn);
    }

    @Test
    public void registerAnsweredAfterTheScreenIsGoneStillLogsIn() {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        Dialog r = registerDialog(c.get());
        ((CheckBox) r.findViewById(R.id.cb_privacy)).setChecked(true);
        synchronized (server()) { // the answer waits until the screen is destroyed
            fill(r, button1, R.id.et_name, "kot", R.id.et_password, "123456");
            // The activity is destroyed while the register answer waits on the lock.
            c.pause().stop().destroy();
        }
        // awaitCalls lets the answer arrive after the screen is gone, and the session is still
        // saved.
        awaitCalls();
        assertEquals(5, session().userId());
    }

    @Test
    public void registerChecksConsentLengthsAndTakenLogin() {
        LoginActivity l = loginActivity(null);
        Dialog r = registerDialog(l);
        // Consent is checked before the lengths.
        fill(r, button1, R.id.et_name, "newone", R.id.et_password, "secret1");
        assertEquals("Нужно согласие на обработку персональных данных", text(r, R.id.tv_error));
        ((CheckBox) r.findViewById(R.id.cb_privacy)).setChecked(true);
        // Lengths count after trimming, so "  ab  " is 2 characters; a 5-character password also
        // fails.
        for (String[] in : new String[][]{{"ab", "secret1"}, {"  ab  ", "secret1"}, {"abc", "12345"}}) {
            fill(r, button1, R.id.et_name, in[0], R.id.et_password, in[1]);
            assertEquals("Логин от 3 символов, пароль от 6", text(r, R.id.tv_error));
        }
        fill(r, button1, R.id.et_name, "Demo", R.id.et_password, "secret1"); // the stub answers 409
        await(() -> "Не удалось зарегистрироваться".equals(text(r, R.id.tv_error)));
        assertFalse(session().isLoggedIn());
        // There is no user 5 on the stub: the refused registration created nothing.
        assertNull(stubUser(5, "name"));
        r.findViewById(android.R.id.button2).performClick(); // "Отмена" closes the screen
        await(l::isFinishing);
    }
}
