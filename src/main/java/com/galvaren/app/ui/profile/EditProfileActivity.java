/*
 * Lets a signed-in user edit email, name, land, info and password. The current profile is fetched
 * first to fill the form, and the save button stays disabled until that succeeds. Saving sends all
 * five values in one request, shows a spinner while it runs, and closes the screen on success or
 * shows an error text on failure.
 */
package com.galvaren.app.ui.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.UserDto;
import com.galvaren.app.data.repo.AuthRepository;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditProfileActivity extends AppCompatActivity {

    private final AuthRepository repo = new AuthRepository();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // Signed-out users get a short message and the screen closes before any view or request is
        // set up.
        if (!DemoNewsApp.get().session().isLoggedIn()) {
            Toast.makeText(this, "Нужна авторизация", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        TextInputEditText etEmail = findViewById(R.id.et_email);
        TextInputEditText etFullname = findViewById(R.id.et_fullname);
        TextInputEditText etLand = findViewById(R.id.et_land);
        TextInputEditText etInfo = findViewById(R.id.et_info);
        // The password field is not filled from the profile, so it starts empty each time.
        TextInputEditText etPassword = findViewById(R.id.et_password);
        TextView tvError = findViewById(R.id.tv_error);
        CircularProgressIndicator progress = findViewById(R.id.progress);

        // Fills in the form with the current profile; saving waits for it, so a failed load never
        // sends the empty fields over the stored profile.
        View btnSave = findViewById(R.id.btn_save);
        btnSave.setEnabled(false);
        repo.me().enqueue(new Callback<ApiResponse<UserDto>>() {
            @Override public void onResponse(Call<ApiResponse<UserDto>> call, Response<ApiResponse<UserDto>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().data != null) {
                    UserDto u = response.body().data;
                    etEmail.setText(u.email);
                    etFullname.setText(u.fullname);
                    etLand.setText(u.land);
                    etInfo.setText(u.info);
                    btnSave.setEnabled(true);
                }
            }
            // A network failure leaves the form empty and the button disabled, with no message
            // shown.
            @Override public void onFailure(Call<ApiResponse<UserDto>> call, Throwable t) { }
        });

        btnSave.setOnClickListener(v -> {
            // Null text becomes an empty string, and surrounding spaces are trimmed from these
            // four fields.
            String email = etEmail.getText() == null ? "" : etEmail.getText().toString().trim();
            String fullname = etFullname.getText() == null ? "" : etFullname.getText().toString().trim();
            String land = etLand.getText() == null ? "" : etLand.getText().toString().trim();
            String info = etInfo.getText() == null ? "" : etInfo.getText().toString().trim();
            // The password is sent as typed, without trimming, so leading or trailing spaces are
            // kept; an empty field sends an empty string.
            String pass = etPassword.getText() == null ? "" : etPassword.getText().toString();

            // Hides any error from an earlier attempt before the new request.
            tvError.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            repo.updateMe(email, fullname, land, info, pass).enqueue(new Callback<ApiResponse<UserDto>>() {
                @Override public void onResponse(Call<ApiResponse<UserDto>> call, Response<ApiResponse<UserDto>> response) {
                    progress.setVisibility(View.GONE);
                    if (response.isSuccessful() && response.body() != null && response.body().ok) {
                        Toast.makeText(EditProfileActivity.this, "Сохранено", Toast.LENGTH_SHORT).show();
                        // Closing happens only on a reply with ok set; any other reply keeps the
                        // typed values for another try.
                        finish();
                    } else {
                        tvError.setText("Не удалось сохранить");
                        tvError.setVisibility(View.VISIBLE);
                    }
                }

                @Override public void onFailure(Call<ApiResponse<UserDto>> call, Throwable t) {
                    progress.setVisibility(View.GONE);
                    // The exception message is appended to the error text.
                    tvError.setText("Сеть недоступна: " + t.getMessage());
                    tvError.setVisibility(View.VISIBLE);
                }
            });
        });
    }
}
