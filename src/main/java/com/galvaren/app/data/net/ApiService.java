/*
 * Declares the Retrofit endpoints of the HTTP API. Each method returns an unexecuted Call whose
 * JSON reply Gson converts into the given type, with paths resolved against ApiClient's base URL.
 * Nullable Integer, Double and String query values are left out of the URL when null, so optional
 * filters and page sizes can be skipped. Only app/home and app/config replies are kept in
 * ApiClient's disk cache, and other GETs go out with no-cache.
 */
package com.galvaren.app.data.net;

import com.google.gson.JsonObject;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.AuthDto;
import com.galvaren.app.data.net.dto.CategoryDto;
import com.galvaren.app.data.net.dto.CommentDto;
import com.galvaren.app.data.net.dto.CountersDto;
import com.galvaren.app.data.net.dto.DialogDto;
import com.galvaren.app.data.net.dto.HomeFeedDto;
import com.galvaren.app.data.net.dto.LikeStateDto;
import com.galvaren.app.data.net.dto.MessageDto;
import com.galvaren.app.data.net.dto.NotificationDto;
import com.galvaren.app.data.net.dto.PostDetailDto;
import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.data.net.dto.RatingVoteDto;
import com.galvaren.app.data.net.dto.UnreadDto;
import com.galvaren.app.data.net.dto.UserDto;
import com.galvaren.app.data.net.dto.XFieldDto;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {
    /**
     * May be answered from the disk cache for up to 120 seconds after a network fetch.
     */
    @GET("app/config")
    Call<JsonObject> appConfig();

    /**
     * The no-cache header makes the cache revalidate with the server, and a changing _ts value
     * gives each call its own URL and cache key.
     */
    @GET("app/config")
    @Headers("Cache-Control: no-cache")
    Call<JsonObject> appConfigFresh(@Query("_ts") long ts);

    @GET("app/update")
    Call<ApiResponse<Map<String,Object>>> appUpdate();

    /**
     * Like app/config, cached for 120 seconds by ApiClient's network interceptor.
     */
    @GET("app/home")
    Call<ApiResponse<HomeFeedDto>> home();

    /**
     * Gson serializes the map as one JSON object, one key per entry; register sends its map the
     * same way.
     */
    @POST("auth/login")
    Call<ApiResponse<AuthDto>> login(@Body Map<String,Object> body);

    @POST("auth/register")
    Call<ApiResponse<AuthDto>> register(@Body Map<String,Object> body);

    /**
     * Carries no body; only the headers ApiClient adds go with it.
     */
    @POST("auth/logout")
    Call<ApiResponse<Object>> logout();

    @GET("me")
    Call<ApiResponse<UserDto>> me();

    @POST("me/update")
    Call<ApiResponse<UserDto>> updateMe(@Body Map<String,Object> body);

    @GET("users/search")
    Call<ApiResponse<UserDto[]>> searchUsers(@Query("q") String query);

    @Multipart
    @POST("me/avatar")
    Call<ApiResponse<Map<String,Object>>> uploadAvatar(@Part MultipartBody.Part avatar);

    @POST("me/avatar/delete")
    Call<ApiResponse<Object>> deleteAvatar();

    @POST("push/token")
    Call<ApiResponse<Object>> pushToken(@Body Map<String,Object> body);

    @GET("me/unread")
    Call<ApiResponse<UnreadDto>> unread();

    @GET("me/counters")
    Call<ApiResponse<CountersDto>> counters();

    @GET("notifications")
    Call<ApiResponse<NotificationDto[]>> notifications();

    @GET("bookmarks")
    Call<ApiResponse<PostDto[]>> bookmarks(@Query("page") Integer page, @Query("limit") Integer limit);

    @POST("posts/{id}/bookmark")
    Call<ApiResponse<Map<String,Object>>> toggleBookmark(@Path("id") int postId);

    @GET("dialogs")
    Call<ApiResponse<DialogDto[]>> dialogs();

    /**
     * The partner id goes in the path, while before_id and limit are optional query values dropped
     * when null.
     */
    @GET("dialogs/{id}")
    Call<ApiResponse<MessageDto[]>> messages(@Path("id") int withUserId, @Query("before_id") Integer beforeId, @Query("limit") Integer limit);

    @POST("dialogs/{id}")
    Call<ApiResponse<MessageDto>> sendMessage(@Path("id") int withUserId, @Body Map<String,Object> body);

    /**
     * Unlike deleteDialog, this delete sends a JSON body along with the message id.
     */
    @POST("messages/delete/{id}")
    Call<ApiResponse<Object>> deleteMessage(@Path("id") int messageId, @Body Map<String,Object> body);

    @POST("dialogs/delete/{id}")
    Call<ApiResponse<Object>> deleteDialog(@Path("id") int userId);

    /**
     * Both type and id are path segments, so Retrofit URL-encodes the type string before inserting
     * it.
     */
    @POST("notifications/hide/{type}/{id}")
    Call<ApiResponse<Object>> hideNotification(@Path("type") String type, @Path("id") int notificationId);

    /**
     * Every filter is optional. categoryIds is sent as a single String value, next to the single
     * Integer categoryId.
     */
    @GET("posts")
    Call<ApiResponse<PostDto[]>> posts(
            @Query("category_id") Integer categoryId,
            @Query("category_ids") String categoryIds,
            @Query("page") Integer page,
            @Query("limit") Integer limit,
            @Query("sort") String sort,
            @Query("tag") String tag,
            @Query("genre") String genre,
            @Query("country") String country,
            @Query("year_from") Integer yearFrom,
            @Query("year_to") Integer yearTo,
            @Query("rating_kp_min") Double ratingKpMin,
            @Query("video_type") Integer videoType
    );

    @GET("posts/{id}")
    Call<ApiResponse<PostDetailDto>> post(@Path("id") int id);

    @GET("posts/{id}/comments")
    Call<ApiResponse<CommentDto[]>> comments(@Path("id") int id, @Query("page") Integer page, @Query("limit") Integer limit);

    @POST("posts/{id}/comments")
    Call<ApiResponse<CommentDto>> addComment(@Path("id") int id, @Body Map<String,Object> body);

    @POST("comments/{id}/like")
    Call<ApiResponse<LikeStateDto>> likeComment(@Path("id") int id, @Body Map<String,Object> body);

    @POST("posts/{id}/like")
    Call<ApiResponse<LikeStateDto>> likePost(@Path("id") int id, @Body Map<String,Object> body);

    @POST("posts/{id}/rating")
    Call<ApiResponse<RatingVoteDto>> ratePost(@Path("id") int id, @Body Map<String,Object> body);

    @POST("posts/{id}/report")
    Call<ApiResponse<Object>> reportPost(@Path("id") int id, @Body Map<String,Object> body);

    @GET("categories")
    Call<ApiResponse<CategoryDto[]>> categories();

    @GET("categories/{id}/xfields")
    Call<ApiResponse<XFieldDto[]>> xfields(@Path("id") int categoryId);

    @Multipart
    @POST("posts")
    Call<ApiResponse<Map<String, Object>>> createPostMultipart(
            @Part("title") RequestBody title,
            @Part("short_story") RequestBody shortStory,
            @Part("full_story") RequestBody fullStory,
            @Part("tags") RequestBody tags,
            @Part("category") RequestBody category,
            @Part("xfields") RequestBody xfields,
            @Part MultipartBody.Part attachPoster,
            @Part MultipartBody.Part attachFile
    );

    /**
     * Same path as createPostMultipart, but the fields travel as one JSON object instead of form
     * parts.
     */
    @POST("posts")
    Call<ApiResponse<Map<String, Object>>> createPost(@Body Map<String, Object> body);

    /**
     * The query text goes in q, with page and limit optional as in posts.
     */
    @GET("search")
    Call<ApiResponse<PostDto[]>> search(
            @Query("q") String query,
            @Query("page") Integer page,
            @Query("limit") Integer limit
    );

    /**
     * Lists posts tied to one person id from the path, paged the same way as search.
     */
    @GET("persons/{id}/posts")
    Call<ApiResponse<PostDto[]>> personPosts(
            @Path("id") int personId,
            @Query("page") Integer page,
            @Query("limit") Integer limit
    );
}
