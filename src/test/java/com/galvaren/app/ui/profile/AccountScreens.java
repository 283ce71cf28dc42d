package com.galvaren.app.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galvaren.app.AppTest;
import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.data.SessionManager;
import com.galvaren.app.ui.MainActivity;
import com.google.gson.JsonElement;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Helpers of the account screens' tests; a screen is an activity or a dialog. */
abstract class AccountScreens extends AppTest {
    static ActivityController<MainActivity> main(int navId) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAV_DESTINATION, navId)).setup();
    }

    static SessionManager session() { return DemoNewsApp.get().session(); }

    static View view(Object screen, int id) {
        return screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id);
    }

    /** The texts of the views, joined with "|". */
    static String text(Object screen, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.length; i++) sb.append(i == 0 ? "" : "|").append(((TextView) view(screen, ids[i])).getText());
        return sb.toString();
    }

    /** Types into the fields (id, value pairs), then clicks the button. */
    static void fill(Object screen, int button, Object... idValue) {
        for (int i = 0; i < idValue.length; i += 2) ((TextView) view(screen, (Integer) idValue[i])).setText((String) idValue[i + 1]);
        view(screen, button).performClick();
    }

    /** The activity started last by this one, checked to be of this class. */
    static Intent started(Activity from, Class<?> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The dialog of this tag, shown once the main looper is idle. */
    static Dialog dialog(FragmentActivity a, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).requireDialog();
    }

    /** A field of the stub's user, null when there is no such user. */
    static String stubUser(int id, String key) {
        synchronized (server()) {
            for (JsonElement u : server().data().getAsJsonArray("users"))
                if (u.getAsJsonObject().get("user_id").getAsInt() == id) return u.getAsJsonObject().get(key).getAsString();
        }
        return null;
    }

    /** The stub's user has these values (key, value pairs). */
    static void assertStubUser(int id, String... keyValue) {
        for (int i = 0; i < keyValue.length; i += 2) assertEquals(keyValue[i], keyValue[i + 1], stubUser(id, keyValue[i]));
    }
}
