package com.galvaren.app.ui.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.ui.profile.LoginDialogFragment;

/**
 * Screen form of the login dialog for places that start an activity. All login logic stays in
 * LoginDialogFragment; this only hosts it and closes once the user is logged in or no dialog is
 * left.
 */
public class LoginActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();

        // The login dialog swaps itself for the register dialog on this same manager, so a
        // destroyed dialog alone does not mean the user left. The check is posted so that a
        // replacement dialog is already added when it runs.
        fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager manager, @NonNull Fragment f) {
                handler.post(() -> finishIfNoDialog());
            }
        }, false);

        DemoNewsApp.get().auth().observe(this, state -> {
            if (state != null && state.loggedIn) finish();
        });

        // After recreation the fragment manager restores the shown dialog itself.
        if (savedInstanceState == null) {
            new LoginDialogFragment().show(fm, "login");
        }
    }

    private void finishIfNoDialog() {
        // Fragments are also destroyed with the activity (e.g. on rotation); that is not a close.
        if (isFinishing() || isDestroyed() || isChangingConfigurations()) return;
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) return;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
