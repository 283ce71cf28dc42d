/*
 * Turns forum text and URL strings from the server into something Android can render or load.
 * prepareStoryHtml rewrites BBCode images and newlines as HTML. The extract methods pull image and
 * video addresses out of HTML with regexes. normalizeUrl and sanitizeUrl clean a single address of
 * entities, escapes, quotes and surrounding junk, and resolve relative paths against the API base.
 * sanitizeUrl is the shared cleaning step used by normalizeUrl, extractImageUrls and the [img]
 * conversion.
 */
package com.galvaren.app.util;

import android.text.Html;

import com.galvaren.app.data.net.ApiClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {

    /**
     * The leading [^>]+ is greedy, so the last src or data-src in the tag wins: <img src="a"
     * data-src="b"> gives b. Unquoted values do not match.
     */
    private static final Pattern IMG_PATTERN = Pattern.compile(
            "<img[^>]+(?:src|data-src)\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>",
            Pattern.CASE_INSENSITIVE);

    /**
     * Matches src on a video tag or on a nested source tag.
     */
    private static final Pattern VIDEO_SRC_PATTERN = Pattern.compile(
            "<(?:video|source)[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>",
            Pattern.CASE_INSENSITIVE);

    /**
     * Matches bare http(s) addresses ending in .mp4 or .m3u8. An optional query string is matched
     * but left out of group 1.
     */
    private static final Pattern DIRECT_VIDEO_URL_PATTERN = Pattern.compile(
            "(https?://[^\\s'\"<>]+\\.(?:mp4|m3u8))(?:\\?[^\\s'\"<>]*)?",
            Pattern.CASE_INSENSITIVE);

    // Basic BBCode image support: [img]https://...[/img] or [img=https://...]
    private static final Pattern BBCODE_IMG_PATTERN = Pattern.compile(
            "\\[img\\](.+?)\\[/img\\]",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Captures everything up to the first closing bracket; the value is cleaned like an [img]
     * address before it goes into the tag.
     */
    private static final Pattern BBCODE_IMG2_PATTERN = Pattern.compile(
            "\\[img=([^\\]]+)\\]",
            Pattern.CASE_INSENSITIVE);

    /**
     * If Html.fromHtml throws, a regex replaces tags with spaces and collapses whitespace, so
     * "<b>Hi</b>there" becomes "Hi there".
     */
    public static String stripHtml(String html) {
        if (html == null) return "";
        try {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        } catch (Throwable ignored) {
            // Simple fallback
            return html.replaceAll("<[^>]*>", " ")
                    .replaceAll("\\s+", " ")
                    .trim();
        }
    }

    /**
     * Converts common forum formats (BBCode, newlines) into HTML so Html.fromHtml() renders
     * line breaks and simple images.
     */
    public static String prepareStoryHtml(String story) {
        if (story == null) return "";
        String s = story;
        try {
            // [img]...[/img]
            Matcher m = BBCODE_IMG_PATTERN.matcher(s);
            // appendReplacement with quoteReplacement keeps $ and backslashes in the URL literal.
            // Double quotes are dropped so the URL cannot end the src attribute early.
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String url = m.group(1);
                if (url == null) url = "";
                url = sanitizeUrl(url);
                String rep = "<img src=\"" + url.replace("\"", "") + "\" />";
                m.appendReplacement(sb, Matcher.quoteReplacement(rep));
            }
            m.appendTail(sb);
            s = sb.toString();
        } catch (Throwable ignored) {
        }

        try {
            // [img=https://...]
            Matcher m2 = BBCODE_IMG2_PATTERN.matcher(s);
            StringBuffer sb2 = new StringBuffer();
            while (m2.find()) {
                String rep = "<img src=\"" + sanitizeUrl(m2.group(1)).replace("\"", "") + "\" />";
                m2.appendReplacement(sb2, Matcher.quoteReplacement(rep));
            }
            m2.appendTail(sb2);
            s = sb2.toString();
        } catch (Throwable ignored) {
        }

        // Convert plain newlines to <br> if no html tags present.
        String s1 = s.replace("\r\n", "\n").replace("\r", "\n");
        // Only text without any '<' gets <br>. Any tag, including an img produced just above,
        // leaves the newlines unchanged.
        if (!s1.contains("<")) {
            if (s1.contains("\n")) s1 = s1.replace("\n", "<br>");
        }
        return s1;
    }

    /**
     * Returns the raw captured value without normalizeUrl, unlike extractImageUrls.
     */
    public static String extractFirstImageUrl(String html) {
        if (html == null) return null;
        Matcher m = IMG_PATTERN.matcher(html);
        if (m.find()) return m.group(1);
        return null;
    }

    public static String[] extractImageUrls(String html, int limit) {
        if (limit <= 0) return new String[0];
        if (html == null) return new String[0];
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        try {
            Matcher m = IMG_PATTERN.matcher(html);
            // Entries that normalize to empty are skipped and do not count toward limit. A regex
            // failure returns whatever was collected so far.
            while (m.find() && out.size() < limit) {
                String u = m.group(1);
                u = normalizeUrl(u);
                if (u == null || u.isEmpty()) continue;
                out.add(u);
            }
        } catch (Throwable ignored) {
        }
        return out.toArray(new String[0]);
    }

    /**
     * Tag sources take priority over bare .mp4/.m3u8 links anywhere in the text. Results are
     * returned without normalization.
     */
    public static String extractFirstVideoUrl(String html) {
        if (html == null) return null;
        Matcher m1 = VIDEO_SRC_PATTERN.matcher(html);
        if (m1.find()) return m1.group(1);
        Matcher m2 = DIRECT_VIDEO_URL_PATTERN.matcher(html);
        if (m2.find()) return m2.group(1);
        return null;
    }

    public static String normalizeUrl(String url) {
        if (url == null) return null;
        String u = sanitizeUrl(url);
        // An empty cleaned value is returned as it is, so it is never resolved to the bare site
        // root.
        if (u.isEmpty()) return u;
        if (u.startsWith("//")) return "https:" + u;

        // Leading junk chars (quotes/backslashes/whitespace) may precede the actual URL.
        // Detect by finding the first 'http' occurrence.
        int httpIdx = indexOfHttp(u);
        if (httpIdx >= 0) {
            String inner = u.substring(httpIdx);
            inner = sanitizeUrl(inner);
            if (inner.startsWith("http://") || inner.startsWith("https://")) return inner;
        }

        if (u.startsWith("http://") || u.startsWith("https://")) return u;

        // Relative URL -> resolve against API base (strip /api if present)
        try {
            String base = ApiClient.getBaseUrl();
            String root = base;
            if (root.endsWith("/")) root = root.substring(0, root.length() - 1);
            int idx = root.lastIndexOf("/api");
            if (idx > 0) root = root.substring(0, idx);
            if (u.startsWith("/")) return root + u;
            return root + "/" + u;
        } catch (Throwable ignored) {
        }

        return u;
    }

    /**
     * Cleans one URL string in a fixed order: HTML entities and markup, percent-decoding, escaped
     * quotes, wrapping quotes, then the last http(s) address in what remains, then stray quote and
     * backslash characters at both ends. Input with no http address still goes through the entity
     * and quote steps, so relative paths come out intact.
     */
    public static String sanitizeUrl(String url) {
        if (url == null) return "";
        String u = url;
        // Decode HTML entities and drop markup
        try {
            u = Html.fromHtml(u, Html.FROM_HTML_MODE_LEGACY).toString();
        } catch (Throwable ignored) {
        }
        u = u.trim();

        // Decode if the address itself is percent-encoded (https%3A%2F%2F...)
        try {
            // Decoding is applied once and also turns + into a space, so a plain address keeps
            // its escapes and plus signs. A string that fails to decode, such as one ending in a
            // lone %, is kept unchanged.
            if (u.toLowerCase(java.util.Locale.ROOT).contains("%3a%2f%2f")) {
                String decoded = java.net.URLDecoder.decode(u, java.nio.charset.StandardCharsets.UTF_8.name());
                if (decoded != null && !decoded.equals(u)) u = decoded;
            }
        } catch (Throwable ignored) {
        }

        u = u.replace("\\\"", "\"").replace("\\'", "'");

        // Strip surrounding quotes/backslashes repeatedly
        for (int i = 0; i < 3; i++) {
            String t = u.trim();
            if ((t.startsWith("\"") && t.endsWith("\"")) || (t.startsWith("'") && t.endsWith("'"))) {
                u = t.substring(1, t.length() - 1).trim();
                continue;
            }
            if (t.startsWith("\\\"") && t.endsWith("\\\"")) {
                u = t.substring(2, t.length() - 2).trim();
                continue;
            }
            break;
        }

        try {
            Pattern urlRx = Pattern.compile("(https?://[^\\s\"'<>]+)", Pattern.CASE_INSENSITIVE);
            Matcher mm = urlRx.matcher(u);
            String last = null;
            while (mm.find()) last = mm.group(1);
            if (last != null && !last.isEmpty()) {
                u = last.trim();
            } else {
                int httpIdx = indexOfHttp(u);
                if (httpIdx > 0) u = u.substring(httpIdx).trim();
            }
        } catch (Throwable ignored) {
            int httpIdx = indexOfHttp(u);
            if (httpIdx > 0) u = u.substring(httpIdx).trim();
        }

        u = u.trim();
        // remove leading junk chars
        while (u.startsWith("\"") || u.startsWith("'") || u.startsWith("\\")) {
            u = u.substring(1).trim();
        }
        // remove trailing junk chars
        while (u.endsWith("\"") || u.endsWith("'") || u.endsWith("\\")) {
            u = u.substring(0, u.length() - 1).trim();
        }
        return u;
    }

    private static int indexOfHttp(String s) {
        if (s == null) return -1;
        int a = s.indexOf("https://");
        int b = s.indexOf("http://");
        if (a < 0) return b;
        if (b < 0) return a;
        return Math.min(a, b);
    }
}
