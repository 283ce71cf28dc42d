/*
 * Checks the profile tab as a guest and as a logged-in user, the edit profile form and the avatar
 * screen, all against the stub server. Sessions are switched through logIn and the logout button
 * while the tab stays open. Waits poll until the auth state and Glide have updated the views.
 * Saved data is checked through stubUser and assertStubUser, which read the stub's user records.
 * Avatar views are judged by the resource their drawable came from: the placeholder means no
 * loaded image.
 */
package com.galvaren.app.ui.profile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** Profile (guest and user states), edit profile, avatar. */
public class ProfileTest extends AccountScreens {
    /**
     * Resource id of the default avatar; a view still showing it has no loaded image.
     */
    private static final int PLACEHOLDER = R.drawable.avatar_placeholder;

    /**
     * Gives the resource id that Robolectric recorded for the view's current drawable, so a bitmap
     * Glide loaded reads as something other than PLACEHOLDER.
     */
    private static int shownRes(Activity a, int id) { return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId(); }

    /** Glide has shown the image of this URL in the view. */
    private static void awaitShown(Activity a, int id, String url) {
        // Both checks are needed: the target tag names the URL Glide was asked to load, while the
        // drawable check confirms the load has replaced the placeholder.
        await(() -> String.valueOf(a.findViewById(id).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag))
                .contains("[model=" + url + ",") && shownRes(a, id) != PLACEHOLDER);
    }

    @Test
    public void profileGuestUserLogoutAndNewsSwitch() {
        // Clearing the full name of the user at index 3 makes the later bob login show the login
        // name instead.
        synchronized (server()) { server().data().getAsJsonArray("users").get(3).getAsJsonObject().addProperty("fullname", ""); }
        MainActivity a = main(R.id.nav_profile).get();
        // text() joins the given views' texts with "|", so the guest state is compared as one
        // string for the name, subtitle and button.
        String guest = a.getString(R.string.guest) + "|Войдите, чтобы видеть профиль и избранное|Войти";
        assertEquals(guest, text(a, R.id.profile_name, R.id.profile_subtitle, R.id.btn_login));
        for (int id : new int[]{R.id.btn_logout, R.id.profile_land, R.id.profile_info})
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        assertEquals(PLACEHOLDER, shownRes(a, R.id.profile_avatar));

        logIn("demo", "demo123"); // while the profile is shown
        await(() -> "Демо Пользователь".equals(text(a, R.id.profile_name)));
        assertEquals("demo@example.com|Место проживания: Санкт-Петербург|Люблю кино|Управление профилем",
                text(a, R.id.profile_subtitle, R.id.profile_land, R.id.profile_info, R.id.btn_login));
        // The avatar URL is the API base with its "api/" part replaced by the stub's files path.
        awaitShown(a, R.id.profile_avatar, server().baseUrl().replace("api/", "files/avatar.png"));
        a.findViewById(R.id.sw_news).performClick();
        assertFalse(DemoNewsApp.get().settings().notifNewsEnabled());

        a.findViewById(R.id.btn_logout).performClick();
        assertFalse(session().isLoggedIn());
        // The session is cleared at once, but the tab redraws only when the auth LiveData reports
        // logged out, so this wait must come before reading the views.
        await(() -> !DemoNewsApp.get().auth().getValue().loggedIn);
        assertEquals(guest, text(a, R.id.profile_name, R.id.profile_subtitle, R.id.btn_login));
        assertEquals(View.GONE, a.findViewById(R.id.btn_logout).getVisibility());

        logIn("bob", "bob123"); // no full name, info or avatar
        await(() -> "bob".equals(text(a, R.id.profile_name)));
        assertEquals(View.GONE, a.findViewById(R.id.profile_info).getVisibility());
        assertEquals(PLACEHOLDER, shownRes(a, R.id.profile_avatar));
    }

    @Test
    public void editProfilePrefillsSavesAndChangesPasswordOnlyWhenTyped() {
        logIn("demo", "demo123");
        MainActivity a = main(R.id.nav_profile).get();
        a.findViewById(R.id.btn_edit_profile).performClick();
        Intent next = started(a, EditProfileActivity.class);
        // Two passes with a fresh activity from the same intent: an empty password keeps demo123,
        // while a typed one replaces it.
        for (String pass : new String[]{"", "newpass1"}) {
            EditProfileActivity e = Robolectric.buildActivity(EditProfileActivity.class, next).setup().get();
            // The land value expected in the prefill is read from the stub each pass, because the
            // first pass saves "Тверь" over it.
            String land = stubUser(2, "land");
            await(() -> "demo@example.com".equals(text(e, R.id.et_email)) && land.equals(text(e, R.id.et_land)));
            // The land value has padding that must be trimmed on save, and an empty info must be
            // stored as empty.
            fill(e, R.id.btn_save, R.id.et_fullname, "Новое Имя", R.id.et_land, " Тверь ", R.id.et_info, "", R.id.et_password, pass);
            await(e::isFinishing);
            assertEquals("Сохранено", ShadowToast.getTextOfLatestToast());
            assertStubUser(2, "fullname", "Новое Имя", "land", "Тверь", "info", "", "password", pass.isEmpty() ? "demo123" : pass);
        }
    }

    @Test
    public void avatarUploadAndDeleteFollowInProfileAndSession() throws Exception {
        logIn("demo", "demo123");
        MainActivity a = main(R.id.nav_profile).get();
        await(() -> "Демо Пользователь".equals(text(a, R.id.profile_name)));
        a.findViewById(R.id.profile_avatar).performClick();
        AvatarActivity av = Robolectric.buildActivity(AvatarActivity.class, started(a, AvatarActivity.class)).setup().get();
        av.findViewById(R.id.btn_pick).performClick();
        Intent pick = shadowOf(av).getNextStartedActivityForResult().intent;
        File png = File.createTempFile("pick", ".png");
        // The picked image must be a real file, so the stub's PNG is copied to a temp file and
        // returned as a file URI.
        Files.copy(Paths.get("stubs/files/avatar.png"), png.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(av).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png))); // a small PNG
        await(() -> "Аватар обновлён".equals(ShadowToast.getTextOfLatestToast()));
        String foto = stubUser(2, "foto");
        // The stub stores uploads as avatar2- plus a word, a dot and an extension; any such name
        // passes.
        assertTrue(foto, foto.matches("/files/avatar2-\\w+\\.\\w+"));
        // The full URL is built by replacing "/api/" in the base with the stored path, and the
        // session must hold exactly this URL.
        String url = server().baseUrl().replace("/api/", foto);
        assertEquals(url, session().userAvatar());
        awaitShown(av, R.id.iv_avatar, url);
        awaitShown(a, R.id.profile_avatar, url);

        av.findViewById(R.id.btn_delete).performClick();
        await(() -> "Аватар удалён".equals(ShadowToast.getTextOfLatestToast()));
        assertStubUser(2, "foto", "");
        assertEquals("", session().userAvatar());
        assertEquals(PLACEHOLDER, shownRes(av, R.id.iv_avatar));
        // The avatar screen updates at once, but the profile tab updates through the session, so
        // it is awaited.
        await(() -> shownRes(a, R.id.profile_avatar) == PLACEHOLDER);
        png.delete();
    }
}
