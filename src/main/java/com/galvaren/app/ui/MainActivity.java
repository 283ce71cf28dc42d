/*
 * Hosts the app's main tabs and swaps a new root fragment into the main container whenever an item
 * on the bottom bar or the side rail is selected. onCreate shows only one of the two bars, based
 * on a TV check, and sets the container margins to clear it. The same listener is attached to both
 * bars. The starting tab comes from an int extra that is checked against a fixed set of ids. A
 * string extra can then replace that tab's fragment, and onNewIntent repeats both steps when the
 * activity is reused. A config observer also starts an update check unless one is already running
 * or shown.
 */
package com.galvaren.app.ui;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigationrail.NavigationRailView;
import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.data.AppConfigManager;
import com.galvaren.app.ui.main.CatalogFragment;
import com.galvaren.app.ui.main.MainFragment;
import com.galvaren.app.ui.messages.MessagesFragment;
import com.galvaren.app.ui.notifications.NotificationsFragment;
import com.galvaren.app.ui.profile.MyFragment;
import com.galvaren.app.ui.profile.ProfileFragment;
import com.galvaren.app.ui.search.SearchFragment;
import com.galvaren.app.ui.simple.AboutActivity;

    public class MainActivity extends AppCompatActivity {

    public static final String EXTRA_NAV_DESTINATION = "nav_destination";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView bottomNav = findViewById(R.id.bottom_nav);
        NavigationRailView navRail = findViewById(R.id.nav_rail);
        View mainContainer = findViewById(R.id.main_container);

        boolean isTv = isTelevisionDevice();
        // The container's layout params are edited in place and then set again below so the new
        // margins take effect. The rail gets 88dp of start margin and the bottom bar gets 64dp of
        // bottom margin. At density 2.0 these become 176px and 128px, with the int cast truncating
        // any fraction.
        ViewGroup.MarginLayoutParams bottomNavParams =
                (ViewGroup.MarginLayoutParams) mainContainer.getLayoutParams();
        if (isTv) {
            bottomNav.setVisibility(View.GONE);
            navRail.setVisibility(View.VISIBLE);
            bottomNavParams.bottomMargin = 0;
            bottomNavParams.setMarginStart((int) (88 * getResources().getDisplayMetrics().density));
            bottomNavParams.setMarginEnd(0);
        } else {
            bottomNav.setVisibility(View.VISIBLE);
            navRail.setVisibility(View.GONE);
            bottomNavParams.bottomMargin = (int) (64 * getResources().getDisplayMetrics().density);
            bottomNavParams.setMarginStart(0);
            bottomNavParams.setMarginEnd(0);
        }
        mainContainer.setLayoutParams(bottomNavParams);

        // The listener builds a fresh fragment on every selection, even a repeat of the current
        // tab. Returning false for an unknown id leaves that item unselected in the bar.
        NavigationBarView.OnItemSelectedListener navListener = item -> {
            int id = item.getItemId();
            if (id == R.id.nav_home) {
                showRootFragment(new MainFragment(), "home");
                return true;
            } else if (id == R.id.nav_catalog) {
                showRootFragment(new CatalogFragment(), "catalog");
                return true;
            } else if (id == R.id.nav_my) {
                showRootFragment(new MyFragment(), "my");
                return true;
            } else if (id == R.id.nav_search) {
                showRootFragment(new SearchFragment(), "search");
                return true;
            } else if (id == R.id.nav_profile) {
                showRootFragment(new ProfileFragment(), "profile");
                return true;
            }
            return false;
        };

        bottomNav.setOnItemSelectedListener(navListener);
        navRail.setOnItemSelectedListener(navListener);

        // The observer receives the current config and every later change while the activity is
        // active. Any exception from the app-level flag checks is swallowed, and the update check
        // then still runs.
        AppConfigManager.get(this).live().observe(this, cfg -> {
            if (cfg == null || isFinishing()) return;
            try {
                if (DemoNewsApp.get().isUpdateManualTriggered() || DemoNewsApp.get().isUpdateDialogShown()) {
                    return;
                }
            } catch (Throwable ignored) {}
            AboutActivity.checkUpdates(this, false);
        });

        // This runs only on first creation, because after recreation the fragment manager restores
        // the shown fragment itself. Setting the selected id fires the listener, which shows the
        // tab. The push target is handled afterwards so that its fragment replaces the tab's.
        if (savedInstanceState == null) {
            int destination = resolveRequestedDestination(getIntent());
            if (isTv) {
                navRail.setSelectedItemId(destination);
            } else {
                bottomNav.setSelectedItemId(destination);
            }
            showPushTarget(getIntent());
        }
    }

    public void updateBadges() {
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored so that later getIntent calls see its extras rather than the
        // launch intent's.
        setIntent(intent);
        int destination = resolveRequestedDestination(intent);
        BottomNavigationView bottomNav = findViewById(R.id.bottom_nav);
        NavigationRailView navRail = findViewById(R.id.nav_rail);
        if (isTelevisionDevice()) {
            navRail.setSelectedItemId(destination);
        } else {
            bottomNav.setSelectedItemId(destination);
        }
        showPushTarget(intent);
    }

    /**
     * NotificationUtils adds "push_target" when a push has no post or chat to open: "messages"
     * shows the dialogs and "news" the notifications, in place of the selected tab.
     */
    private void showPushTarget(Intent intent) {
        String target = intent == null ? null : intent.getStringExtra("push_target");
        if ("messages".equals(target)) showRootFragment(new MessagesFragment(), "messages");
        else if ("news".equals(target)) showRootFragment(new NotificationsFragment(), "news");
    }

    /**
     * A missing extra, or any id outside the four other tabs, falls back to home. For example, an
     * unrelated view id yields nav_home.
     */
    private int resolveRequestedDestination(Intent intent) {
        int requested = intent != null
                ? intent.getIntExtra(EXTRA_NAV_DESTINATION, R.id.nav_home)
                : R.id.nav_home;
        if (requested == R.id.nav_catalog
                || requested == R.id.nav_my
                || requested == R.id.nav_search
                || requested == R.id.nav_profile) {
            return requested;
        }
        return R.id.nav_home;
    }

    /**
     * Any one of four signals counts as TV. One of them is a device that has no touchscreen and is
     * currently in landscape.
     */
    private boolean isTelevisionDevice() {
        PackageManager packageManager = getPackageManager();
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        boolean tvUiMode = uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        boolean leanback = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        boolean tvHardware = packageManager.hasSystemFeature("android.hardware.type.television");
        boolean notTouch = !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        boolean landscapeWithoutTouch = notTouch
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return tvUiMode || leanback || tvHardware || landscapeWithoutTouch;
    }

    /**
     * The transaction is not added to the back stack, so Back leaves the activity instead of
     * returning to the previous tab. Commit is asynchronous, so the fragment appears on a later
     * frame.
     */
    private void showRootFragment(Fragment fragment, String tag) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_container, fragment, tag)
                .commit();
    }
}
