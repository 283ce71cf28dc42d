/*
 * Wraps the messaging endpoints of the API service. Each method builds a request and returns an
 * unexecuted Retrofit Call, so nothing is sent until the caller executes or enqueues it. Methods
 * that post a body wrap their single argument in a one-entry map under a fixed key.
 */
package com.galvaren.app.data.repo;

import com.galvaren.app.data.net.ApiClient;
import com.galvaren.app.data.net.ApiService;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.DialogDto;
import com.galvaren.app.data.net.dto.MessageDto;
import com.galvaren.app.data.net.dto.UnreadDto;
import com.galvaren.app.data.net.dto.UserDto;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

public class MessagesRepository {
    private final ApiService api = ApiClient.get().create(ApiService.class);

    public Call<ApiResponse<DialogDto[]>> dialogs() { return api.dialogs(); }

    /**
     * beforeId and limit are boxed, so callers can pass null for either one to leave it unset.
     */
    public Call<ApiResponse<MessageDto[]>> messages(int userId, Integer beforeId, Integer limit) {
        return api.messages(userId, beforeId, limit);
    }

    public Call<ApiResponse<MessageDto>> send(int userId, String text) {
        // The text goes out as the map {"text": text}; a null text is still put into the map,
        // because HashMap accepts null values.
        Map<String,Object> body = new HashMap<>();
        body.put("text", text);
        return api.sendMessage(userId, body);
    }

    public Call<ApiResponse<UnreadDto>> unread() { return api.unread(); }

    public Call<ApiResponse<UserDto[]>> searchUsers(String q) { return api.searchUsers(q); }

    public Call<ApiResponse<Object>> deleteDialog(int conversationId) { return api.deleteDialog(conversationId); }

    public Call<ApiResponse<Object>> deleteMessage(int messageId, String scope) {
        Map<String,Object> body = new HashMap<>();
        body.put("scope", scope);
        return api.deleteMessage(messageId, body);
    }
}
