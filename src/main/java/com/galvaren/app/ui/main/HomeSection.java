/*
 * Holds one home section's key, title, sort, filter, post list and loading flag. All fields are
 * final, and each change goes through withPosts or withLoading, which build a new instance. The
 * constructor copies the filter and the list, so later edits to the caller's filter or list do not
 * reach the section, although the PostDto elements themselves are shared.
 */
package com.galvaren.app.ui.main;

import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.data.repo.NewsRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeSection {
    public final String key;
    public final String title;
    public final String sort;
    public final NewsRepository.PostFilter filter;
    public final List<PostDto> posts;
    public final boolean loading;

    public HomeSection(String key, String title, String sort, NewsRepository.PostFilter filter, List<PostDto> posts, boolean loading) {
        this.key = key;
        this.title = title;
        this.sort = sort;
        this.filter = copyFilter(filter);
        // A null list becomes an empty one.
        this.posts = posts == null ? new ArrayList<>() : new ArrayList<>(posts);
        this.loading = loading;
    }

    public HomeSection withPosts(List<PostDto> posts) {
        // Passing in posts always clears the loading flag.
        return new HomeSection(key, title, sort, filter, posts, false);
    }

    public HomeSection withLoading(boolean loading) {
        return new HomeSection(key, title, sort, filter, posts, loading);
    }

    public static NewsRepository.PostFilter copyFilter(NewsRepository.PostFilter source) {
        NewsRepository.PostFilter target = new NewsRepository.PostFilter();
        if (source == null) return target;
        target.genre = source.genre;
        target.country = source.country;
        target.yearFrom = source.yearFrom;
        target.yearTo = source.yearTo;
        target.ratingKpMin = source.ratingKpMin;
        target.videoType = source.videoType;
        // The categoryIds array is duplicated so the two filters do not share it. The other fields
        // are copied by reference.
        target.categoryIds = source.categoryIds == null ? null : Arrays.copyOf(source.categoryIds, source.categoryIds.length);
        return target;
    }
}
