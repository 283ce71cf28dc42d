package com.galvaren.app.util;

import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.data.repo.NewsRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Client-side list helpers for posts. Every method returns a new list and never changes its input.
 */
public final class PostFilterUtils {
    private PostFilterUtils() {}

    /**
     * Keeps the posts that pass every set field of the filter. A null or empty filter returns a
     * plain copy; a null list gives an empty one.
     */
    public static List<PostDto> filter(List<PostDto> posts, NewsRepository.PostFilter filter) {
        if (posts == null) return new ArrayList<>();
        if (filter == null || filter.isEmpty()) return new ArrayList<>(posts);
        List<PostDto> out = new ArrayList<>();
        for (PostDto p : posts) {
            if (p != null && matches(p, filter)) out.add(p);
        }
        return out;
    }

    /**
     * Drops nulls and later posts with an id already seen, so the first copy of each post wins.
     */
    public static List<PostDto> unique(List<PostDto> posts) {
        List<PostDto> out = new ArrayList<>();
        if (posts == null) return out;
        Set<Integer> seen = new HashSet<>();
        for (PostDto p : posts) {
            if (p == null || !seen.add(p.id)) continue;
            out.add(p);
        }
        return out;
    }

    /**
     * The first n posts as a new list; n of 0 or less gives an empty list.
     */
    public static List<PostDto> take(List<PostDto> posts, int n) {
        List<PostDto> out = new ArrayList<>();
        if (posts == null || n <= 0) return out;
        for (int i = 0; i < posts.size() && i < n; i++) out.add(posts.get(i));
        return out;
    }

    /**
     * unique, then most viewed first. The sort is stable, so posts with equal views keep their
     * order, and a post present in several merged lists keeps its first position only.
     */
    public static List<PostDto> popularCopy(List<PostDto> posts) {
        List<PostDto> out = unique(posts);
        Collections.sort(out, (a, b) -> Integer.compare(b.views, a.views));
        return out;
    }

    private static boolean matches(PostDto p, NewsRepository.PostFilter f) {
        if (f.categoryIds != null && f.categoryIds.length > 0 && !hasCategory(p, f.categoryIds)) return false;
        if (!isBlank(f.genre) && !containsIgnoreCase(p.genres, f.genre)) return false;
        if (!isBlank(f.country) && !containsIgnoreCase(p.countries, f.country)) return false;
        if (f.yearFrom != null || f.yearTo != null) {
            // A post without a readable year fails any year bound.
            Integer year = parseInt(PostMetaUtils.resolveYear(p));
            if (year == null) return false;
            if (f.yearFrom != null && year < f.yearFrom) return false;
            if (f.yearTo != null && year > f.yearTo) return false;
        }
        if (f.ratingKpMin != null) {
            Double rating = parseDouble(p.rating_kp);
            if (rating == null || rating < f.ratingKpMin) return false;
        }
        if (f.videoType != null) {
            // The server sends video_type as a number in a string: "1" film, "2" series.
            Integer type = parseInt(p.video_type);
            if (type == null || type.intValue() != f.videoType.intValue()) return false;
        }
        return true;
    }

    private static boolean hasCategory(PostDto p, int[] ids) {
        if (p.categories == null) return false;
        for (String c : p.categories) {
            Integer id = parseInt(c);
            if (id == null) continue;
            for (int wanted : ids) if (wanted == id) return true;
        }
        return false;
    }

    private static boolean containsIgnoreCase(String haystack, String needle) {
        if (haystack == null) return false;
        return haystack.toLowerCase(Locale.ROOT).contains(needle.trim().toLowerCase(Locale.ROOT));
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Integer parseInt(String s) {
        if (s == null) return null;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Accepts a comma or a dot as the decimal separator, e.g. "7,4" and "7.4".
     */
    private static Double parseDouble(String s) {
        if (s == null) return null;
        String v = s.trim().replace(',', '.');
        if (v.isEmpty()) return null;
        try {
            double d = Double.parseDouble(v);
            return Double.isNaN(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
