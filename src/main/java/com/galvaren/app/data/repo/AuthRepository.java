package com.galvaren.app.data.repo;

import com.galvaren.app.data.net.ApiClient;
import com.galvaren.app.data.net.ApiService;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.AuthDto;
import com.galvaren.app.data.net.dto.UserDto;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

/**
 * Login, registration and the signed-in user's profile. Each method returns an unexecuted call;
 * the values are sent as given, without checks.
 */
public class AuthRepository {
    private final ApiService api = ApiClient.get().create(ApiService.class);

    public Call<ApiResponse<AuthDto>> login(String login, String password) {
        Map<String,Object> body = new HashMap<>();
        body.put("login", login);
        body.put("password", password);
        return api.login(body);
    }

    public Call<ApiResponse<AuthDto>> register(String name, String email, String password, String fullname) {
        Map<String,Object> body = new HashMap<>();
        body.put("name", name);
        body.put("email", email);
        body.put("password", password);
        body.put("fullname", fullname);
        return api.register(body);
    }

    public Call<ApiResponse<UserDto>> me() { return api.me(); }

    /**
     * Every field is sent, so the server gets the whole form; an empty password is passed through
     * as well.
     */
    public Call<ApiResponse<UserDto>> updateMe(String email, String fullname, String land, String info, String password) {
        Map<String,Object> body = new HashMap<>();
        body.put("email", email);
        body.put("fullname", fullname);
        body.put("land", land);
        body.put("info", info);
        body.put("password", password);
        return api.updateMe(body);
    }
}
