package com.galvaren.app.ui.profile;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.data.SessionManager;
import com.galvaren.app.data.net.ApiClient;
import com.galvaren.app.data.net.ApiService;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.util.AvatarLoader;
import com.galvaren.app.util.ContentFiles;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the signed-in user's avatar and lets them upload a new picture or delete it. The session
 * keeps the avatar value, so other screens pick up the change through the auth notification.
 */
public class AvatarActivity extends AppCompatActivity {

    private ImageView ivAvatar;
    private MaterialButton btnPick;
    private MaterialButton btnDelete;
    private CircularProgressIndicator progress;

    /**
     * Registered in onCreate, before the activity starts, as the Activity Result API requires.
     */
    private ActivityResultLauncher<String> pickImageLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar);

        if (!DemoNewsApp.get().session().isLoggedIn()) {
            Toast.makeText(this, "Нужна авторизация", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        ivAvatar = findViewById(R.id.iv_avatar);
        btnPick = findViewById(R.id.btn_pick);
        btnDelete = findViewById(R.id.btn_delete);
        progress = findViewById(R.id.progress);

        AvatarLoader.load(ivAvatar, DemoNewsApp.get().session().userAvatar());
        setBusy(false);

        // GetContent gives null when the user cancels; nothing is sent then.
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri != null) upload(uri);
        });

        btnPick.setOnClickListener(v -> pickImageLauncher.launch("image/*"));
        btnDelete.setOnClickListener(v -> deleteAvatar());
    }

    private ApiService api() {
        return ApiClient.get().create(ApiService.class);
    }

    private void upload(Uri uri) {
        final File file;
        final MultipartBody.Part part;
        try {
            ContentResolver cr = getContentResolver();
            String name = ContentFiles.displayName(cr, uri);
            if (name == null || name.isEmpty()) name = "avatar.jpg";
            file = ContentFiles.copyToCache(this, uri, "avatar_", name);
            // Without a provider type, a wildcard image type is sent.
            String mime = cr.getType(uri);
            if (mime == null) mime = "image/*";
            RequestBody body = RequestBody.create(file, MediaType.parse(mime));
            // Form field "avatar" carries the display name as the upload file name.
            part = MultipartBody.Part.createFormData("avatar", name, body);
        } catch (Throwable e) {
            Toast.makeText(this, "Не удалось загрузить аватар", Toast.LENGTH_SHORT).show();
            return;
        }

        setBusy(true);
        api().uploadAvatar(part).enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call,
                                   Response<ApiResponse<Map<String, Object>>> response) {
                setBusy(false);
                file.delete();
                if (response.isSuccessful() && response.body() != null && response.body().ok) {
                    // The server returns the stored avatar under "foto"; without it the old
                    // value is kept.
                    Map<String, Object> data = response.body().data;
                    Object foto = data == null ? null : data.get("foto");
                    if (foto instanceof String && !((String) foto).trim().isEmpty()) {
                        saveAvatar((String) foto);
                        AvatarLoader.load(ivAvatar, (String) foto);
                    }
                    Toast.makeText(AvatarActivity.this, "Аватар обновлён", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AvatarActivity.this, "Не удалось загрузить аватар", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                setBusy(false);
                file.delete();
                Toast.makeText(AvatarActivity.this, "Не удалось загрузить аватар", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void deleteAvatar() {
        setBusy(true);
        api().deleteAvatar().enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                setBusy(false);
                if (response.isSuccessful() && response.body() != null && response.body().ok) {
                    saveAvatar("");
                    // An empty value shows the placeholder.
                    AvatarLoader.load(ivAvatar, "");
                    Toast.makeText(AvatarActivity.this, "Аватар удалён", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AvatarActivity.this, "Не удалось удалить аватар", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                setBusy(false);
                Toast.makeText(AvatarActivity.this, "Не удалось удалить аватар", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rewrites the session with the same token, id and name, so only the avatar changes; saveAuth
     * also announces the auth change.
     */
    private void saveAvatar(String foto) {
        SessionManager s = DemoNewsApp.get().session();
        s.saveAuth(s.token(), s.userId(), s.userName(), foto);
    }

    /**
     * Shows the progress and blocks both buttons while a request runs.
     */
    private void setBusy(boolean busy) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        btnPick.setEnabled(!busy);
        btnDelete.setEnabled(!busy);
    }
}
