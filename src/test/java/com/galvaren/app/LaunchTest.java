/*
 * Checks the start-up path. The splash shows the app name and a percentage progress text, then
 * after four seconds of looper time starts MainActivity and finishes itself, and the main screen
 * opens on the home tab. A second test checks that a splash destroyed early starts nothing.
 */
package com.galvaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galvaren.app.data.net.ApiClient;
import com.galvaren.app.ui.MainActivity;
import com.galvaren.app.ui.SplashActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Start, splash, main screen and its tabs. */
public class LaunchTest extends AppTest {
    @Test
    public void splashShowsConfigNameThenOpensHome() {
        assertEquals("Galvaren", DemoNewsApp.get().getString(R.string.app_name));
        // ApiClient already points at the stub because TestApp stored a config with its address
        // before the app started.
        assertEquals(server().baseUrl(), ApiClient.getBaseUrl());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Galvaren", ((TextView) splash.findViewById(R.id.tv_app_name)).getText().toString());
        // Pins the loading label's format: any text, an ellipsis, a space, then digits and a
        // percent sign.
        assertTrue(((TextView) splash.findViewById(R.id.tv_loading)).getText().toString().matches(".*… \\d+%"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(R.id.nav_home, ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).getSelectedItemId());
    }

    @Test
    public void splashLeftBeforeItsProgressEndsOpensNothing() {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        // The activity is destroyed before any looper time passes, so the test passes only if
        // nothing is started once the splash is gone.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }
}
