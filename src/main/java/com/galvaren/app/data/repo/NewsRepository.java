/*
 * Client-side layer over the content endpoints: feed, categories, posts, comments, likes, ratings,
 * bookmarks, post creation and push token registration. Most methods turn their arguments into the
 * service call and return the unexecuted Retrofit Call for the caller to run; only syncPushToken
 * enqueues its own request. The service is looked up through ApiClient on every call rather than
 * kept in a field. PostFilter holds optional list filters, which posts() unpacks into separate
 * request arguments, joining the category ids into one comma-separated string.
 */
package com.galvaren.app.data.repo;

import com.galvaren.app.data.net.ApiClient;
import com.galvaren.app.data.net.ApiService;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.CategoryDto;
import com.galvaren.app.data.net.dto.CommentDto;
import com.galvaren.app.data.net.dto.HomeFeedDto;
import com.galvaren.app.data.net.dto.LikeStateDto;
import com.galvaren.app.data.net.dto.PostDetailDto;
import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.data.net.dto.RatingVoteDto;
import com.galvaren.app.data.net.dto.XFieldDto;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewsRepository {

    /**
     * Called once per request, so each method uses whatever ApiClient.get() returns at that
     * moment.
     */
    private ApiService api() {
        return ApiClient.get().create(ApiService.class);
    }

    public Call<ApiResponse<CategoryDto[]>> categories() {
        return api().categories();
    }

    public Call<ApiResponse<HomeFeedDto>> home() {
        return api().home();
    }

    public Call<ApiResponse<XFieldDto[]>> xfields(int categoryId) {
        return api().xfields(categoryId);
    }

    /**
     * Optional filters for posts(); a null field, or a null filter, means that criterion is not
     * set.
     */
    public static class PostFilter {

        public int[] categoryIds;
        public String genre;
        public String country;
        public Integer yearFrom;
        public Integer yearTo;
        public Double ratingKpMin;
        public Integer videoType;
        /**
         * Blank strings count as unset here, so a genre of "  " still leaves the filter empty; an
         * empty categoryIds array does too.
         */
        public boolean isEmpty() {
            return (genre == null || genre.trim().isEmpty())
                    && (country == null || country.trim().isEmpty())
                    && yearFrom == null && yearTo == null
                    && ratingKpMin == null
                    && videoType == null
                    && (categoryIds == null || categoryIds.length == 0);
        }
    }

    /**
     * Joins the positive category ids with commas and drops zero or negative ones, so {3, 0, 7,
     * -1} yields "3,7". It returns null for a null filter, a null or empty array, or an array with
     * no positive id such as {0, -2}.
     */
    private String categoryIdsCsv(PostFilter filter) {
        if (filter == null || filter.categoryIds == null || filter.categoryIds.length == 0) return null;
        StringBuilder sb = new StringBuilder();
        for (int id : filter.categoryIds) {
            if (id <= 0) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    public Call<ApiResponse<PostDto[]>> posts(Integer categoryId, int page, int limit, String sort, String tag,
            PostFilter filter) {
        // With a null filter every filter argument becomes null; string fields such as genre are
        // passed untrimmed.
        return api().posts(
                categoryId,
                categoryIdsCsv(filter),
                page,
                limit,
                sort,
                tag,
                filter != null ? filter.genre : null,
                filter != null ? filter.country : null,
                filter != null ? filter.yearFrom : null,
                filter != null ? filter.yearTo : null,
                filter != null ? filter.ratingKpMin : null,
                filter != null ? filter.videoType : null
        );
    }

    public Call<ApiResponse<PostDetailDto>> post(int id) {
        return api().post(id);
    }

    public Call<ApiResponse<PostDto[]>> search(String q, int page, int limit) {
        return api().search(q, page, limit);
    }

    public Call<ApiResponse<CommentDto[]>> comments(int postId, int page, int limit) {
        return api().comments(postId, page, limit);
    }

    public Call<ApiResponse<CommentDto>> addComment(int postId, String text, int parent) {
        Map<String, Object> body = new HashMap<>();
        body.put("text", text);
        // parent is always sent, even when it is zero.
        body.put("parent", parent);
        return api().addComment(postId, body);
    }

    public Call<ApiResponse<LikeStateDto>> likePost(int postId, boolean value) {
        Map<String, Object> body = new HashMap<>();
        // The boolean is sent as 1 or 0 rather than as true or false.
        body.put("value", value ? 1 : 0);
        return api().likePost(postId, body);
    }

    public Call<ApiResponse<RatingVoteDto>> ratePost(int postId, int value) {
        Map<String, Object> body = new HashMap<>();
        // Any positive value becomes 1 and everything else, zero included, becomes -1:
        // ratePost(id, 5) sends 1 and ratePost(id, 0) sends -1.
        body.put("value", value > 0 ? 1 : -1);
        return api().ratePost(postId, body);
    }

    public Call<ApiResponse<PostDto[]>> personPosts(int personId, int page, int limit) {
        return api().personPosts(personId, page, limit);
    }

    public Call<ApiResponse<LikeStateDto>> likeComment(int commentId, boolean value) {
        Map<String, Object> body = new HashMap<>();
        body.put("value", value ? 1 : 0);
        return api().likeComment(commentId, body);
    }

    public Call<ApiResponse<Map<String, Object>>> createPost(Map<String, Object> body) {
        return api().createPost(body);
    }

    public Call<ApiResponse<Map<String, Object>>> createPostMultipart(
            RequestBody title,
            RequestBody shortStory,
            RequestBody fullStory,
            RequestBody tags,
            RequestBody category,
            RequestBody xfields,
            MultipartBody.Part image,
            MultipartBody.Part video
    ) {
        // Each text field arrives as an already-built RequestBody, and image and video are file
        // parts; all of them are passed through unchanged.
        return api().createPostMultipart(title, shortStory, fullStory, tags, category, xfields, image, video);
    }

    public Call<ApiResponse<PostDto[]>> bookmarks(int page, int limit) {
        return api().bookmarks(page, limit);
    }

    public Call<ApiResponse<Map<String, Object>>> toggleBookmark(int postId) {
        return api().toggleBookmark(postId);
    }

    public Call<ApiResponse<Object>> reportPost(int postId, String text) {
        Map<String, Object> body = new HashMap<>();
        body.put("text", text);
        return api().reportPost(postId, body);
    }

    /**
     * Best-effort push token sync.
     */
    public void syncPushToken(String token) {
        // Fire-and-forget: enqueue returns at once, both callbacks discard the outcome, and the
        // outer catch swallows anything thrown while building or enqueueing. A failed sync
        // therefore never reaches the caller and is not retried here.
        try {
            Map<String, Object> body = new HashMap<>();
            body.put("token", token);
            api().pushToken(body).enqueue(new Callback<ApiResponse<Object>>() {
                @Override
                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                    // ignore
                }

                @Override
                public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                    // ignore
                }
            });
        } catch (Throwable ignored) {
            // ignore
        }
    }
}
