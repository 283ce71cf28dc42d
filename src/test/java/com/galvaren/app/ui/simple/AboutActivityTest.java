/*
 * Checks the about screen and the update flow against the stub's update block in config. A check
 * compares the block's version code with the app's, shows a dialog or a toast, and on confirm
 * downloads the APK with a progress dialog, then starts an install intent. MainActivity runs the
 * same check on start and again for each new saved config. It must show the dialog only once and
 * must not keep polling, which the tests prove by waiting until no calls run and the looper is
 * idle.
 */
package com.galvaren.app.ui.simple;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvaren.app.R;
import com.galvaren.app.data.AppConfigManager;
import com.galvaren.app.data.net.ApiClient;
import com.galvaren.app.ui.MainActivity;
import com.galvaren.app.work.SettledWork;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The about screen, the update check and download, and MainActivity's own check. */
public class AboutActivityTest extends SettledWork {
    /** Sets the stub's update block (the app's versionCode is 1). */
    private static void update(int code, String apkUrl, String name) {
        // The lock keeps the stub from serving the update block while its three fields change.
        synchronized (server()) {
            JsonObject u = server().data().getAsJsonObject("config").getAsJsonObject("update");
            u.addProperty("version_code", code);
            u.addProperty("apk_url", apkUrl);
            u.addProperty("version_name", name);
        }
    }

    /** No API call running and nothing due on the main looper: a check repeating itself never gets here. */
    private static boolean quiet() {
        // The cast expects ApiClient's call factory to be an OkHttpClient, whose dispatcher counts
        // in-flight and waiting calls.
        okhttp3.Dispatcher d = ((okhttp3.OkHttpClient) ApiClient.get().callFactory()).dispatcher();
        return d.runningCallsCount() + d.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /**
     * Reads a TextView by id from either a dialog or the about activity, whichever is passed.
     */
    private static String text(Object d, int id) {
        return ((TextView) (d instanceof Dialog ? ((Dialog) d).findViewById(id) : ((AboutActivity) d).findViewById(id))).getText().toString();
    }

    private static String title(Dialog d) { return text(d, androidx.appcompat.R.id.alertTitle); }

    @Test
    public void aboutFromProfileChecksDownloadsAndInstallsUpdate() {
        settle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_profile);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_about).performClick();
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("О приложении: Galvaren|" + AppConfigManager.get(a).aboutText() + "|Версия: 1.0",
                a.getSupportActionBar().getTitle() + "|" + text(a, R.id.tv_about) + "|" + text(a, R.id.tv_version));
        a.findViewById(R.id.btn_check_updates).performClick();
        // The stub's default block is not newer than version 1, so the first check only shows a
        // toast.
        await(() -> "Обновлений нет".equals(ShadowToast.getTextOfLatestToast()));

        // Version 2 is above the app's 1. Allowing package installs in Robolectric's package
        // manager lets the download end in an install intent.
        update(2, "/files/app-update.apk", "1.1");
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        a.findViewById(R.id.btn_check_updates).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Доступно обновление 1.1|Доступна новая версия приложения.\n\nЧто нового:\nПервая версия.",
                title(d) + "|" + text(d, android.R.id.message));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        Intent[] install = new Intent[1];
        // A one-slot array lets the lambda keep the started intent it polled for.
        await(() -> (install[0] = shadowOf(a).getNextStartedActivity()) != null);
        // When the install starts, the progress dialog shows 100% and has been dismissed.
        assertEquals("Загрузка обновления 1.1 100% false", text(progress, R.id.tv_title) + " " + text(progress, R.id.tv_percent) + " " + progress.isShowing());
        // The APK is offered through the app's content provider URI with the package MIME type,
        // and the read-grant flag is set.
        assertEquals("android.intent.action.VIEW content://com.galvaren.app.provider/downloads/app_update.apk application/vnd.android.package-archive 1",
                install[0].getAction() + " " + install[0].getData() + " " + install[0].getType() + " " + (install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // The downloaded file must match the stub APK in size, which proves the whole file was
        // written.
        assertEquals(new java.io.File("stubs/files/app-update.apk").length(), new java.io.File(a.getExternalFilesDir("Download"), "app_update.apk").length());
        a.findViewById(R.id.btn_site).performClick();
        assertEquals("https://site.example/", shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.btn_rate).performClick();
        assertEquals("market://details?id=com.galvaren.app", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void updateDecision() {
        settle();
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // A blank apk_url or a version code not above 1 means no update; an empty version name
        // still gives a dialog, titled without a version.
        Object[][] cases = { // version_code, apk_url, version_name, toast or dialog title seen
                {2, " ", "1.1", "Обновлений нет"}, {0, "/files/u.apk", "1.1", "Обновлений нет"}, {3, "/files/u.apk", "", "Доступно обновление"}};
        for (Object[] c : cases) {
            update((Integer) c[0], (String) c[1], (String) c[2]);
            // Clearing toasts stops a previous case's toast from being read as this case's result.
            ShadowToast.reset();
            AboutActivity.checkUpdates(a, true);
            await(AboutActivityTest::quiet);
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals(c[3], d != null ? title(d) : ShadowToast.getTextOfLatestToast());
        }
        // Nothing listens on port 1, so the call fails and the check reports its failure as a
        // toast.
        ApiClient.setBaseUrl("http://127.0.0.1:1/api/");
        AboutActivity.checkUpdates(a, true);
        await(() -> "Не удалось проверить обновления".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mainActivityShowsUpdateOnceAndStopsChecking() {
        settle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(AboutActivityTest::quiet); // no update: one check, no loop
        update(2, "/files/app-update.apk", "1.1");
        // Saving a config starts a new check each time, but the count of update dialogs must stay
        // at one after both saves.
        for (String about : new String[]{"changed", "changed again"}) { // each new config starts a check
            JsonObject cfg = server().data().getAsJsonObject("config").deepCopy();
            cfg.addProperty("about_text", about);
            AppConfigManager.get(main).save(cfg);
            await(AboutActivityTest::quiet);
            assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> title(d).startsWith("Доступно")).count());
        }
    }
}
