package com.galvaren.app.util;

import com.galvaren.app.data.net.dto.PostDto;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Year and age labels for post cards and the detail screen; both return "" rather than null.
 */
public final class PostMetaUtils {
    /**
     * A standalone 19xx or 20xx, so "2021-03-05" and "05.03.2021" both give 2021, while the digits
     * of a longer number do not count.
     */
    private static final Pattern YEAR = Pattern.compile("(?<!\\d)(19|20)\\d{2}(?!\\d)");
    private static final Pattern DIGITS = Pattern.compile("\\d+");

    private PostMetaUtils() {}

    /**
     * Looks in year, then premiere_world, then premiere_ru, and returns the first year found.
     */
    public static String resolveYear(PostDto post) {
        if (post == null) return "";
        String y = findYear(post.year);
        if (y.isEmpty()) y = findYear(post.premiere_world);
        if (y.isEmpty()) y = findYear(post.premiere_ru);
        return y;
    }

    /**
     * The first run of digits in age, without the plus: "16+" gives "16". Callers add the "+".
     */
    public static String resolveAge(PostDto post) {
        if (post == null || post.age == null) return "";
        Matcher m = DIGITS.matcher(post.age);
        return m.find() ? m.group() : "";
    }

    private static String findYear(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        Matcher m = YEAR.matcher(raw);
        return m.find() ? m.group() : "";
    }
}
