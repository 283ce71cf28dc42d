/*
 * Shows the about screen and runs an in-app update flow that any activity can start through the
 * static checkUpdates method. checkUpdates fetches fresh remote config through Retrofit, saves it
 * in AppConfigManager, compares the advertised version code with the installed one and, when the
 * remote code is higher and an APK URL is set, offers an update dialog. Accepting it calls
 * startApkDownload, which may first send the user to the unknown-sources setting, then streams the
 * APK on a shared background thread while a progress dialog is updated on the UI thread. A
 * finished file goes to promptInstall through a FileProvider URI. Manual checks report each
 * outcome with a toast; automatic checks stay silent unless an update dialog is due.
 */
package com.galvaren.app.ui.simple;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;
import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.data.AppConfigManager;
import com.galvaren.app.data.net.ApiService;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;

public class AboutActivity extends AppCompatActivity {

    /**
     * Shared by every download started from this class, so all update requests reuse one client.
     */
    private static final OkHttpClient UPDATE_HTTP = new OkHttpClient();
    /**
     * One worker thread, so a second download queues behind the first instead of writing the same
     * output file at the same time.
     */
    private static final java.util.concurrent.ExecutorService UPDATE_EXEC = java.util.concurrent.Executors.newSingleThreadExecutor();

    public static void checkUpdates(final AppCompatActivity activity, boolean manual) {
        if (manual) {
            // If the app object cannot be reached, the failure is swallowed and the check still
            // runs.
            try { DemoNewsApp.get().markUpdateManualTriggered(); } catch (Throwable ignored) {}
        }

        try {
            ApiService api = com.galvaren.app.data.net.ApiClient.get().create(ApiService.class);
            // The current time is passed as the argument, so each request carries a different
            // value.
            Call<JsonObject> call = api.appConfigFresh(System.currentTimeMillis());
            call.enqueue(new Callback<JsonObject>() {
                @Override public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                    // Retrofit delivers this callback on the main thread after the request ends,
                    // when the activity may already be finishing; showing toasts or dialogs on it
                    // is skipped then.
                    if (!isActivityAlive(activity)) return;
                    JsonObject root = response.body();
                    if (!response.isSuccessful() || root == null) {
                        showNoUpdateOrError(activity, manual, true);
                        return;
                    }

                    AppConfigManager manager = AppConfigManager.get(activity);
                    // The fresh response is stored first, and the update fields below are read
                    // through the manager rather than straight from root.
                    manager.save(root);

                    int remoteCode = manager.updateVersionCode(0);
                    String remoteName = manager.updateVersionName();
                    String apkUrl = manager.updateApkUrl();
                    String changelog = manager.updateChangelog();

                    long installed = getInstalledVersionCode(activity);
                    // Example: remote code 12, installed 11 and a non-blank URL give true; a blank
                    // URL or a missing remote code (read as 0) gives false.
                    boolean hasUpdate = remoteCode > installed && apkUrl != null && !apkUrl.trim().isEmpty();

                    if (!hasUpdate) {
                        if (manual) {
                            Toast.makeText(activity, "Обновлений нет", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }

                    if (!manual) {
                        try {
                            // Automatic checks return silently once the app reports the dialog as
                            // already shown; if that read throws, the dialog is shown anyway.
                            if (DemoNewsApp.get().isUpdateDialogShown()) return;
                        } catch (Throwable ignored) {}
                    }

                    String title = (remoteName != null && !remoteName.trim().isEmpty())
                            ? ("Доступно обновление " + remoteName.trim())
                            : "Доступно обновление";
                    StringBuilder msg = new StringBuilder();
                    msg.append("Доступна новая версия приложения.");
                    if (changelog != null && !changelog.trim().isEmpty()) {
                        msg.append("\n\nЧто нового:\n").append(changelog.trim());
                    }

                    // Marked before showing, so even a manual check suppresses later automatic
                    // dialogs.
                    try { DemoNewsApp.get().markUpdateDialogShown(); } catch (Throwable ignored) {}

                    new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                            .setTitle(title)
                            .setMessage(msg.toString())
                            .setCancelable(true)
                            .setPositiveButton("Обновить", (d, w) -> {
                                try {
                                    // Only failures thrown before the background task is queued
                                    // reach this catch; download errors are reported inside the
                                    // task itself.
                                    startApkDownload(activity, apkUrl, remoteName);
                                } catch (Throwable t) {
                                    Toast.makeText(activity, "Не удалось начать загрузку APK", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton("Позже", (d, w) -> d.dismiss())
                            .show();
                }

                @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                    if (!isActivityAlive(activity)) return;
                    showNoUpdateOrError(activity, manual, true);
                }
            });
        } catch (Throwable t) {
            showNoUpdateOrError(activity, manual, true);
        }
    }

    private static long getInstalledVersionCode(AppCompatActivity activity) {
        try {
            android.content.pm.PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // From Android P the long version code is read; older releases only have the int
            // field.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) return pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Throwable ignored) {
            // No remote int code can exceed Long.MAX_VALUE, so when the installed version cannot
            // be read no update is offered.
            return Long.MAX_VALUE;
        }
    }

    private static int intValue(Object v) {
        // Numbers are truncated toward zero, so 3.9 becomes 3.
        if (v instanceof Number) return ((Number) v).intValue();
        if (v == null) return 0;
        // Other values are parsed after trimming: " 42 " gives 42, and unparsable text gives 0.
        try { return Integer.parseInt(String.valueOf(v).trim()); } catch (Throwable ignored) { return 0; }
    }

    private static String stringValue(Object v) {
        if (v == null) return null;
        String s = String.valueOf(v).trim();
        // Blank or whitespace-only text is returned as null, so callers test only for null.
        return s.isEmpty() ? null : s;
    }

    private static boolean isActivityAlive(AppCompatActivity activity) {
        // A finishing or destroyed activity counts as gone, so no UI is shown on it.
        if (activity.isFinishing()) return false;
        return !activity.isDestroyed();
    }

    private static void showNoUpdateOrError(final AppCompatActivity activity, boolean manual, boolean isError) {
        // Automatic checks end without any message.
        if (!manual) return;
        if (!isActivityAlive(activity)) return;
        Toast.makeText(activity, isError ? "Не удалось проверить обновления" : "Обновлений нет", Toast.LENGTH_SHORT).show();
    }

    private static void startApkDownload(final AppCompatActivity activity, final String apkUrl, final String versionName) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                android.content.pm.PackageManager pm = activity.getPackageManager();
                // From Android O the app needs permission to request installs; without it the user
                // is sent to the setting and no download starts until the button is pressed again.
                if (pm != null && !pm.canRequestPackageInstalls()) {
                    try {
                        // The package URI opens this app's own entry in the unknown-sources
                        // settings screen.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                        Toast.makeText(activity, "Разрешите установку из неизвестных источников и нажмите \"Обновить\" снова", Toast.LENGTH_LONG).show();
                    } catch (Throwable t) {
                        Toast.makeText(activity, "Разрешите установку из неизвестных источников в настройках", Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            } catch (Throwable ignored) {}
        }

        // Inflated without a parent because the view becomes the dialog content.
        final android.view.View v = LayoutInflater.from(activity).inflate(R.layout.dialog_apk_download, null, false);
        final TextView tvTitle = v.findViewById(R.id.tv_title);
        final TextView tvPercent = v.findViewById(R.id.tv_percent);
        final android.widget.ProgressBar progress = v.findViewById(R.id.progress);

        String t = (versionName != null && !versionName.trim().isEmpty())
                ? ("Загрузка обновления " + versionName.trim())
                : "Загрузка обновления";
        tvTitle.setText(t);
        tvPercent.setText("0%");

        // A one-element array lets the cancel button on the UI thread reach the call that the
        // worker thread creates later.
        final okhttp3.Call[] callRef = new okhttp3.Call[1];
        // Set from the UI thread and read on the worker, so it uses an atomic flag.
        final java.util.concurrent.atomic.AtomicBoolean cancelled = new java.util.concurrent.atomic.AtomicBoolean();
        // Not cancelable by back or outside taps, so the dialog closes only through the button,
        // completion or failure.
        final AlertDialog dlg = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                .setView(v)
                .setCancelable(false)
                .setNegativeButton("Отмена", (d, w) -> {
                    cancelled.set(true);
                    try { if (callRef[0] != null) callRef[0].cancel(); } catch (Throwable ignored) {}
                    d.dismiss();
                })
                .create();
        dlg.show();

        UPDATE_EXEC.execute(() -> {
            java.io.File outFile = null;
            java.io.InputStream in = null;
            java.io.FileOutputStream fos = null;
            try {
                Request req = new Request.Builder().url(apkUrl).get().build();
                okhttp3.Call call = UPDATE_HTTP.newCall(req);
                callRef[0] = call;
                // A cancel pressed before the call was stored stops it here.
                if (cancelled.get()) call.cancel();
                okhttp3.Response resp = call.execute();
                if (!resp.isSuccessful() || resp.body() == null) {
                    // The response is closed before throwing so its connection is released.
                    resp.close();
                    throw new RuntimeException("HTTP " + resp.code());
                }

                long total = -1;
                // Content length is -1 when the server does not state it.
                try { total = resp.body().contentLength(); } catch (Throwable ignored) {}

                java.io.File dir = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
                // Falls back to internal storage when the external app directory is not available.
                if (dir == null) dir = activity.getFilesDir();
                if (!dir.exists()) {
                    try { dir.mkdirs(); } catch (Throwable ignored) {}
                }
                // A fixed name means each download replaces the previous file, which is deleted
                // first.
                outFile = new java.io.File(dir, "app_update.apk");
                try { if (outFile.exists()) outFile.delete(); } catch (Throwable ignored) {}

                in = resp.body().byteStream();
                fos = new java.io.FileOutputStream(outFile);
                byte[] buf = new byte[8192];
                int read;
                long done = 0;
                int lastPct = -1;

                // The lambda needs a value that is not reassigned, so total is copied.
                final long tot = total;
                activity.runOnUiThread(() -> {
                    // An unknown or zero length leaves the bar indeterminate and the percent text
                    // at 0%.
                    progress.setIndeterminate(tot <= 0);
                    if (tot > 0) {
                        progress.setMax(100);
                        progress.setProgress(0);
                    }
                });

                // Cancelling the call makes the next read throw, which leads to the catch block
                // below.
                while ((read = in.read(buf)) != -1) {
                    fos.write(buf, 0, read);
                    done += read;
                    if (total > 0) {
                        // Example: 4096 of 8192 bytes gives 50; the cap at 100 covers a body
                        // longer than its stated length.
                        int pct = (int) Math.min(100, (done * 100) / total);
                        // The UI is posted only when the whole percent changes, so at most 101
                        // updates are sent however many chunks arrive.
                        if (pct != lastPct) {
                            lastPct = pct;
                            activity.runOnUiThread(() -> {
                                tvPercent.setText(pct + "%");
                                progress.setProgress(pct);
                            });
                        }
                    }
                }

                // The file is flushed and closed before the installer is opened, so it sees the
                // complete APK.
                fos.flush();
                fos.close();
                in.close();

                // A final copy is taken because outFile is reassigned and cannot be captured
                // directly.
                final java.io.File f = outFile;
                activity.runOnUiThread(() -> {
                    try { dlg.dismiss(); } catch (Throwable ignored) {}
                    try {
                        promptInstall(activity, f);
                    } catch (Throwable t2) {
                        Toast.makeText(activity, "Файл загружен, но установить не удалось", Toast.LENGTH_LONG).show();
                    }
                });
                return;
            } catch (Throwable e) {
                // Streams are closed and the partial file deleted, so a failed or cancelled
                // download leaves no APK behind.
                try { if (fos != null) fos.close(); } catch (Throwable ignored) {}
                try { if (in != null) in.close(); } catch (Throwable ignored) {}
                try { if (outFile != null) outFile.delete(); } catch (Throwable ignored) {}
                activity.runOnUiThread(() -> {
                    try { dlg.dismiss(); } catch (Throwable ignored) {}
                    Toast.makeText(activity, "Ошибка загрузки APK", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private static void promptInstall(final AppCompatActivity activity, java.io.File apkFile) {
        try {
            // The authority must match a provider declared for package name plus ".provider", or
            // getUriForFile throws and the generic toast is shown.
            Uri uri = androidx.core.content.FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The installer reads the file through the content URI, so read permission is granted
            // with the intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Нет приложения для установки APK", Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            Toast.makeText(activity, "Не удалось запустить установку APK", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Applied after the toolbar becomes the action bar.
        com.galvaren.app.util.RemoteThemeApplier.apply(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The configured app name is used when present, with the string resource as fallback.
            String nm = AppConfigManager.get(this).appName(getString(R.string.app_name));
            getSupportActionBar().setTitle("О приложении: " + nm);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        MaterialButton rate = findViewById(R.id.btn_rate);
        MaterialButton btnCheckUpdates = findViewById(R.id.btn_check_updates);
        TextView tvVersion = findViewById(R.id.tv_version);
        TextView tvAbout = findViewById(R.id.tv_about);
        MaterialButton btnSite = findViewById(R.id.btn_site);
        MaterialButton btnSite2 = findViewById(R.id.btn_site2);

        String about = AppConfigManager.get(this).aboutText();
        // Blank config text keeps whatever the layout already shows.
        if (about != null && !about.trim().isEmpty()) {
            tvAbout.setText(about);
        }

        // Version name
        try {
            String vn = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvVersion.setText("Версия: " + vn);
        } catch (Throwable ignored) {
            // If the package info cannot be read, the placeholder version text is shown.
            tvVersion.setText("Версия: --");
        }

        btnSite.setOnClickListener(v -> {
            try {
                // Opening the link depends on another app handling the view intent; a failure only
                // shows a toast.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/"));
                startActivity(i);
            } catch (Throwable t) {
                Toast.makeText(this, "Не удалось открыть сайт", Toast.LENGTH_SHORT).show();
            }
        });

        btnSite2.setOnClickListener(v -> {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"));
                startActivity(i);
            } catch (Throwable t) {
                Toast.makeText(this, "Не удалось открыть сайт", Toast.LENGTH_SHORT).show();
            }
        });

        rate.setOnClickListener(v -> {
            String pkg = getPackageName();
            try {
                // The store app scheme is tried first; when no app handles it, the web page for
                // the same package is opened.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
                startActivity(intent);
            } catch (Throwable e) {
                try {
                    Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
                    startActivity(web);
                } catch (Throwable t2) {
                    Toast.makeText(this, "Не удалось открыть Play Market", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A manual check, so every outcome, including no update and errors, is reported with a
        // toast.
        btnCheckUpdates.setOnClickListener(v -> checkUpdates(this, true));
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation.
        com.galvaren.app.util.UiThemeUtils.applySystemBars(this);
    }
}
