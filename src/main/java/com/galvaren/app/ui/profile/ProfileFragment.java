/*
 * Shows the logged-in user's profile or a guest view, and routes the profile actions to their
 * screens. onCreateView only looks up the views. onViewCreated wires the switch and buttons,
 * observes the view model's user and error data and the app-wide auth data, then loads the user if
 * the session is logged in. renderAuthUi sets the login-dependent parts from the session on every
 * auth change and on logout, while the user observer fills in name, email, avatar, place and info
 * once data arrives. The avatar, bookmarks, add-post, edit and login clicks check the session and
 * open the login dialog for guests.
 */
package com.galvaren.app.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.ui.post.AddPostActivity;
import com.galvaren.app.ui.simple.AboutActivity;
import com.galvaren.app.util.AvatarLoader;

public class ProfileFragment extends Fragment {
    private ProfileViewModel vm;

    private ImageView avatar;
    private TextView name;
    private TextView subtitle;
    private TextView tvLand;
    private TextView tvInfo;

    private MaterialButton btnLogin;
    private MaterialButton btnLogout;
    private MaterialButton btnAbout;
    private MaterialButton btnBookmarks;
    private MaterialButton btnAddPost;
    private MaterialButton btnEditProfile;
    private MaterialButton btnNotifications;

    private SwitchMaterial swNews;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        avatar = v.findViewById(R.id.profile_avatar);
        name = v.findViewById(R.id.profile_name);
        subtitle = v.findViewById(R.id.profile_subtitle);

        tvLand = v.findViewById(R.id.profile_land);
        tvInfo = v.findViewById(R.id.profile_info);

        btnLogin = v.findViewById(R.id.btn_login);
        btnLogout = v.findViewById(R.id.btn_logout);
        btnAbout = v.findViewById(R.id.btn_about);
        btnBookmarks = v.findViewById(R.id.btn_bookmarks);
        btnAddPost = v.findViewById(R.id.btn_add_post);
        btnEditProfile = v.findViewById(R.id.btn_edit_profile);
        btnNotifications = v.findViewById(R.id.btn_notifications);

        swNews = v.findViewById(R.id.sw_news);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        vm = new ViewModelProvider(this).get(ProfileViewModel.class);

        // The saved value is applied before the listener is attached, so setting the initial state
        // does not write back to settings.
        swNews.setChecked(DemoNewsApp.get().settings().notifNewsEnabled());
        swNews.setOnCheckedChangeListener((b, isChecked) ->
                DemoNewsApp.get().settings().setNotifNewsEnabled(isChecked));

        // Opens the avatar screen only for a logged-in session; guests get the login dialog
        // instead, the same guard the bookmarks, add-post, edit and login buttons use.
        avatar.setOnClickListener(v -> {
            if (!DemoNewsApp.get().session().isLoggedIn()) {
                showLoginDialog();
                return;
            }
            startActivity(new Intent(requireContext(), AvatarActivity.class));
        });

        btnAbout.setOnClickListener(v -> startActivity(new Intent(requireContext(), AboutActivity.class)));
        // Guests too: the new-items list then shows news only.
        btnNotifications.setOnClickListener(v -> startActivity(new Intent(requireContext(), NotificationsActivity.class)));

        btnBookmarks.setOnClickListener(v -> {
            if (!DemoNewsApp.get().session().isLoggedIn()) {
                showLoginDialog();
                return;
            }
            startActivity(new Intent(requireContext(), BookmarksActivity.class));
        });

        btnAddPost.setOnClickListener(v -> {
            if (!DemoNewsApp.get().session().isLoggedIn()) {
                showLoginDialog();
                return;
            }
            startActivity(new Intent(requireContext(), AddPostActivity.class));
        });

        btnEditProfile.setOnClickListener(v -> {
            if (!DemoNewsApp.get().session().isLoggedIn()) {
                showLoginDialog();
                return;
            }
            startActivity(new Intent(requireContext(), EditProfileActivity.class));
        });

        // "Управление профилем" is for logged-in users.
        // For guests (not logged in) this button opens login.
        btnLogin.setOnClickListener(v -> {
            if (!DemoNewsApp.get().session().isLoggedIn()) {
                showLoginDialog();
                return;
            }
            startActivity(new Intent(requireContext(), EditProfileActivity.class));
        });

        // renderAuthUi is called right away so the screen switches to the guest state without
        // waiting for any other update.
        btnLogout.setOnClickListener(v -> {
            DemoNewsApp.get().session().clear();
            Toast.makeText(requireContext(), "Вы вышли", Toast.LENGTH_SHORT).show();
            renderAuthUi();
        });

        vm.user().observe(getViewLifecycleOwner(), u -> {
            // A null user leaves the current texts as they are, such as the guest state set by
            // renderAuthUi.
            if (u == null) return;

            // Picks the first non-blank of fullname, name and email, falling back to the guest
            // string; for example fullname "  ", name null and email "abc" give "abc".
            String displayName = firstNonEmpty(u.fullname, u.name, u.email, getString(R.string.guest));
            name.setText(displayName);

            // The subtitle is the trimmed email, hidden when the email is null or blank.
            String sub = firstNonEmpty(u.email, "");
            subtitle.setText(sub);
            subtitle.setVisibility(sub.isEmpty() ? View.GONE : View.VISIBLE);

            // Any error from clearing the filter is swallowed so the avatar load below still runs.
            try { avatar.clearColorFilter(); } catch (Throwable ignored) { }
            AvatarLoader.load(avatar, u.foto);

            // Place and info rows show only for non-blank values and are hidden otherwise, so text
            // from an earlier user does not stay visible.
            String land = u.land == null ? "" : u.land.trim();
            if (!land.isEmpty()) {
                tvLand.setText("Место проживания: " + land);
                tvLand.setVisibility(View.VISIBLE);
            } else {
                tvLand.setVisibility(View.GONE);
            }

            String info = u.info == null ? "" : u.info.trim();
            if (!info.isEmpty()) {
                tvInfo.setText(info);
                tvInfo.setVisibility(View.VISIBLE);
            } else {
                tvInfo.setVisibility(View.GONE);
            }
        });

        // Null or empty messages are ignored; anything else is shown as a short toast.
        vm.error().observe(getViewLifecycleOwner(), err -> {
            if (err != null && !err.isEmpty()) {
                Toast.makeText(requireContext(), err, Toast.LENGTH_SHORT).show();
            }
        });

        // On every auth change the buttons are re-rendered, and a logged-in state triggers a fresh
        // load of the user.
        DemoNewsApp.get().auth().observe(getViewLifecycleOwner(), auth -> {
            renderAuthUi();
            if (auth != null && auth.loggedIn) {
                vm.loadMe();
            }
        });

        // Sets the initial state from the current session, then loads the user if already logged
        // in.
        renderAuthUi();
        if (DemoNewsApp.get().session().isLoggedIn()) {
            vm.loadMe();
        }
    }

    /**
     * Reads the session on each call; logout shows only when logged in, and the login button stays
     * visible with a label for either state. For guests it also resets name, subtitle and avatar
     * to placeholders and hides place and info; for logged-in users those views are left to the
     * user observer.
     */
    private void renderAuthUi() {
        boolean loggedIn = DemoNewsApp.get().session().isLoggedIn();

        btnLogout.setVisibility(loggedIn ? View.VISIBLE : View.GONE);

        btnLogin.setText(loggedIn ? "Управление профилем" : "Войти");
        btnLogin.setVisibility(View.VISIBLE);

        if (!loggedIn) {
            name.setText(getString(R.string.guest));
            subtitle.setText("Войдите, чтобы видеть профиль и избранное");
            subtitle.setVisibility(View.VISIBLE);
            avatar.setImageResource(R.drawable.avatar_placeholder);
            tvLand.setVisibility(View.GONE);
            tvInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the first value that is non-null and not blank, trimmed; returns an empty string
     * when none qualifies or the array itself is null.
     */
    private String firstNonEmpty(String... vals) {
        if (vals == null) return "";
        for (String v : vals) if (v != null && !v.trim().isEmpty()) return v.trim();
        return "";
    }

    private void showLoginDialog() {
        LoginDialogFragment dlg = new LoginDialogFragment();
        dlg.show(getParentFragmentManager(), "login");
    }
}
