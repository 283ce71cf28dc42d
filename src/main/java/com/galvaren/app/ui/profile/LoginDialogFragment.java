/*
 * Shows a login dialog that takes a login and password, sends them through AuthRepository and, on
 * an accepted reply, stores the token and user data in the app session and announces the auth
 * change. The positive and neutral buttons are created with null listeners and get real ones once
 * the dialog is shown. This lets a failed check or request leave the dialog open with an inline
 * error, while a progress indicator is toggled around the request. The neutral button swaps this
 * dialog for the registration dialog.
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

public class LoginDialogFragment extends DialogFragment {

    private final AuthRepository repo = new AuthRepository();

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Inflated with no parent because the view is handed to the dialog builder, which attaches
        // it itself.
        View v = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_login, null, false);

        TextInputEditText etLogin = v.findViewById(R.id.et_login);
        TextInputEditText etPassword = v.findViewById(R.id.et_password);
        TextView tvError = v.findViewById(R.id.tv_error);
        CircularProgressIndicator progress = v.findViewById(R.id.progress);

        // Passing null listeners still makes the builder create the neutral and positive buttons,
        // so they can be found later; the negative button keeps the default close-on-click
        // behaviour.
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Войти")
                .setView(v)
                .setNegativeButton("Отмена", (d, w) -> dismiss())
                .setNeutralButton("Регистрация", null)
                .setPositiveButton("Войти", null);

        Dialog dlg = b.create();
        // Buttons get their own listeners so that the positive one does not close the dialog on its own
        dlg.setOnShowListener(dialogInterface -> {
            // button1 and button3 are the platform ids of the positive and neutral buttons, and
            // they can only be found once the dialog is shown, hence the lookup inside the show
            // listener.
            Button btnOk = dlg.findViewById(android.R.id.button1);
            Button btnReg = dlg.findViewById(android.R.id.button3);

            if (btnReg != null) btnReg.setOnClickListener(x -> {
                dismiss();
                // The register dialog goes to the parent fragment manager because this fragment is
                // being dismissed.
                new RegisterDialogFragment().show(getParentFragmentManager(), "register");
            });

            if (btnOk != null) btnOk.setOnClickListener(x -> {
                // The login is trimmed, so a value of only spaces counts as empty, while the
                // password is taken exactly as typed.
                String login = etLogin.getText() == null ? "" : etLogin.getText().toString().trim();
                String pass = etPassword.getText() == null ? "" : etPassword.getText().toString();
                if (login.isEmpty() || pass.isEmpty()) {
                    tvError.setText("Введите логин и пароль");
                    tvError.setVisibility(View.VISIBLE);
                    return;
                }
                tvError.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);

                repo.login(login, pass).enqueue(new Callback<ApiResponse<AuthDto>>() {
                    @Override public void onResponse(@NonNull Call<ApiResponse<AuthDto>> call, @NonNull Response<ApiResponse<AuthDto>> response) {
                        progress.setVisibility(View.GONE);
                        // Success needs an HTTP 2xx status, a parsed body, its ok flag and
                        // non-null data; anything else, including a server error status, is
                        // reported as a wrong login or password.
                        if (response.isSuccessful() && response.body() != null && response.body().ok && response.body().data != null) {
                            AuthDto a = response.body().data;
                            // The session is saved before the change is announced and before the
                            // dialog closes, so the announced change already has the stored token,
                            // user id, name and avatar behind it.
                            DemoNewsApp.get().session().saveAuth(a.token, a.user_id, a.user_name, a.user_avatar);
                            DemoNewsApp.get().notifyAuthChanged();
                            // A dialog already gone (left or recreated) has nothing to close.
                            if (isAdded()) dismiss();
                        } else {
                            tvError.setText("Неверный логин или пароль");
                            tvError.setVisibility(View.VISIBLE);
                        }
                    }
                    @Override public void onFailure(@NonNull Call<ApiResponse<AuthDto>> call, @NonNull Throwable t) {
                        progress.setVisibility(View.GONE);
                        // Reached on transport failures such as no connection; string
                        // concatenation shows "null" when the throwable has no message.
                        tvError.setText("Сеть недоступна: " + t.getMessage());
                        tvError.setVisibility(View.VISIBLE);
                    }
                });
            });
        });
        return dlg;
    }
}
