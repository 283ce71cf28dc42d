/*
 * Collects login, email, full name and password in a registration dialog, checks consent and
 * minimum lengths on the device, then sends the auth repository's register request asynchronously.
 * On a successful reply the returned token and user fields are saved in the session, the app is
 * notified of the auth change and the dialog closes. On a failure it stays open, hides the
 * progress indicator again and shows the error in its own text view.
 */
package com.galvaren.app.ui.profile;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.AuthDto;
import com.galvaren.app.data.repo.AuthRepository;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterDialogFragment extends DialogFragment {
    /**
     * One repository per dialog instance; each click on the create button sends a new request
     * through it.
     */
    private final AuthRepository repo = new AuthRepository();

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View v = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_register, null, false);

        TextInputEditText etName = v.findViewById(R.id.et_name);
        TextInputEditText etEmail = v.findViewById(R.id.et_email);
        TextInputEditText etFullname = v.findViewById(R.id.et_fullname);
        TextInputEditText etPassword = v.findViewById(R.id.et_password);
        MaterialCheckBox cbPrivacy = v.findViewById(R.id.cb_privacy);
        TextView tvError = v.findViewById(R.id.tv_error);
        CircularProgressIndicator progress = v.findViewById(R.id.progress);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Регистрация")
                .setView(v)
                .setNegativeButton("Отмена", (d, w) -> dismiss())
                .setPositiveButton("Создать", null);

        Dialog dlg = builder.create();
        dlg.setOnShowListener(di -> {
            // android.R.id.button1 is the dialog's positive button, which can be found only once
            // the dialog is shown.
            Button btnOk = dlg.findViewById(android.R.id.button1);
            if (btnOk != null) {
                btnOk.setOnClickListener(x -> {
                    String name = etName.getText() == null ? "" : etName.getText().toString().trim();
                    String email = etEmail.getText() == null ? "" : etEmail.getText().toString().trim();
                    String fullname = etFullname.getText() == null ? "" : etFullname.getText().toString().trim();
                    // The text fields are trimmed but the password is taken as typed, so spaces
                    // count toward its length.
                    String pass = etPassword.getText() == null ? "" : etPassword.getText().toString();

                    // Consent is checked first; a missing checkbox view skips this check.
                    if (cbPrivacy != null && !cbPrivacy.isChecked()) {
                        tvError.setText("Нужно согласие на обработку персональных данных");
                        tvError.setVisibility(View.VISIBLE);
                        return;
                    }

                    // Then the lengths: a login "ab" (2 characters) or a 5-character password
                    // shows the length error, while email and full name may be empty.
                    if (name.length() < 3 || pass.length() < 6) {
                        tvError.setText("Логин от 3 символов, пароль от 6");
                        tvError.setVisibility(View.VISIBLE);
                        return;
                    }

                    tvError.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);

                    repo.register(name, email, pass, fullname).enqueue(new Callback<ApiResponse<AuthDto>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<AuthDto>> call, Response<ApiResponse<AuthDto>> response) {
                            progress.setVisibility(View.GONE);
                            // A failed HTTP status, a missing body, ok false or missing data are
                            // each reported with the same generic message.
                            if (!response.isSuccessful() || response.body() == null || !response.body().ok || response.body().data == null) {
                                tvError.setText("Не удалось зарегистрироваться");
                                tvError.setVisibility(View.VISIBLE);
                                return;
                            }

                            AuthDto auth = response.body().data;
                            DemoNewsApp.get().session().saveAuth(auth.token, auth.user_id, auth.user_name, auth.user_avatar);
                            DemoNewsApp.get().notifyAuthChanged();

                            // A dialog already gone (left or recreated) has nothing to close.
                            if (isAdded()) dismiss();
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<AuthDto>> call, Throwable t) {
                            progress.setVisibility(View.GONE);
                            tvError.setText("Сеть недоступна: " + t.getMessage());
                            tvError.setVisibility(View.VISIBLE);
                        }
                    });
                });
            }
        });

        return dlg;
    }
}
