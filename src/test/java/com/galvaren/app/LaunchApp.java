/*
 * Boots the app the way a user would and saves a picture of the home screen. It gives the splash
 * four seconds of main-looper time, starts MainActivity from the intent the splash left, and waits
 * for the home fragment's MainViewModel to fill every section. It then draws the decor view into a
 * bitmap and writes it as a PNG. Section titles, post counts and file paths go to standard output,
 * so a run shows what was loaded.
 */
package com.galvaren.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.galvaren.app.ui.MainActivity;
import com.galvaren.app.ui.SplashActivity;
import com.galvaren.app.ui.main.HomeSection;
import com.galvaren.app.ui.main.MainViewModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Starts the app the way its host runs it, against the stub server (README: launch command). Not
 * part of the plain test run: it is started by name.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class LaunchApp extends AppTest {
    @Test
    public void launch() throws Exception {
        System.out.println("Stub server: " + server().baseUrl());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("home");
        MainViewModel vm = new ViewModelProvider(home).get(MainViewModel.class);
        // The wait ends only when each section has stopped loading and holds at least one post, so
        // a section the stub leaves empty keeps it waiting until await throws after ten seconds.
        await(() -> vm.homeSections().getValue() != null && vm.homeSections().getValue().stream()
                .noneMatch(s -> s.loading || s.posts.isEmpty()));
        List<HomeSection> sections = vm.homeSections().getValue();
        for (HomeSection s : sections) System.out.println(s.title + ": " + s.posts.size() + " posts");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows the screen qualifiers in
        // @Config.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The relative path resolves against the test run's working directory, and the stream
        // throws if no target directory exists there.
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
