/*
 * Drives the singleton AppConfigManager by saving a new JSON object before each check, so every
 * assertion sees only the config saved just before it. It then writes and reads home sections
 * through HomeCacheStore, checks that broken stored JSON loads as null, and sets the news sort in
 * SettingsManager.
 */
package com.galvaren.app.data;

import static org.junit.Assert.*;

import android.content.Context;

import com.galvaren.app.*;
import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.data.repo.NewsRepository;
import com.galvaren.app.ui.main.HomeSection;
import com.google.gson.*;

import org.junit.Test;

import java.util.*;

/** AppConfigManager's key paths and fallbacks, HomeCacheStore, SettingsManager's sort. */
public class ConfigAndCacheTest extends AppTest {
    /**
     * Gson's JsonParser.parseString is lenient, which is why the single-quoted JSON in these tests
     * parses.
     */
    private static AppConfigManager config(String json) {
        AppConfigManager c = AppConfigManager.get(DemoNewsApp.get());
        c.save((JsonObject) JsonParser.parseString(json));
        return c;
    }

    @Test
    public void configKeyPathsAndFallbacks() {
        AppConfigManager c = config("{}");
        // An empty config gives the passed default URL, null category ids and the passed TTL of
        // 600.
        assertEquals("F null 600", c.apiBaseUrl("F") + " " + c.homeSectionCategoryIds("new_movies") + " " + c.homeCacheTtlSeconds(600));
        // The value is trimmed, and api_base_url is read ahead of base_url; the next lines cover
        // the nested api and app paths and a blank value falling back to "F".
        assertEquals("http://a/", config("{'api_base_url':' http://a/ ','base_url':'http://b/'}").apiBaseUrl("F"));
        assertEquals("http://b/", config("{'base_url':'http://b/'}").apiBaseUrl("F"));
        assertEquals("http://c/", config("{'api':{'base_url':'http://c/'}}").apiBaseUrl("F"));
        assertEquals("http://d/", config("{'app':{'api_base_url':'http://d/'}}").apiBaseUrl("F"));
        assertEquals("F", config("{'api_base_url':'  '}").apiBaseUrl("F"));

        c = config("{'home':{'section_categories':{'new_movies':[3,0,'x',-1,7],'new_series':[0]},"
                + "'sections':{'new_series':{'categories':[5]}},'cache_ttl_seconds':-5},"
                + "'section_categories':{'watching_now':[9],'new_series':[8]},'cache':{'home_ttl_seconds':900}}");
        // Zero, the non-numeric 'x' and -1 are dropped, so [3,0,'x',-1,7] gives {3, 7}.
        assertArrayEquals(new int[]{3, 7}, c.homeSectionCategoryIds("new_movies"));
        // The home.sections entry [5] is used ahead of the [0] and [8] lists for the same key.
        assertArrayEquals(new int[]{5}, c.homeSectionCategoryIds("new_series"));
        assertArrayEquals(new int[]{9}, c.homeSectionCategoryIds("watching_now"));
        // The home TTL of -5 gives the default 600, not the 900 under cache.
        assertEquals(600, c.homeCacheTtlSeconds(600));
        assertEquals(900, config("{'cache':{'home_ttl_seconds':'900'}}").homeCacheTtlSeconds(600));
        // When both are set, the home TTL is used ahead of the cache one.
        assertEquals(120, config("{'home':{'cache_ttl_seconds':120},'cache':{'home_ttl_seconds':900}}").homeCacheTtlSeconds(600));

        c = config("{'theme':{'dark':{'md_theme_primary':'#FF0000','md_theme_surface':'00ff00','md_theme_onPrimary':'80FF0000',"
                + "'md_theme_background':'zz'}},'colors':{'dark':{'bg_card_color':'#0000FF','md_theme_background':'#FFFFFF'}}}");
        // Colours may have a '#' or not; six hex digits are made opaque and eight keep their
        // alpha, as 80FF0000 shows.
        assertEquals(0xFFFF0000, c.primaryColor(true, 1));
        assertEquals(0xFF00FF00, c.surfaceColor(true, 1));
        assertEquals(0x80FF0000, c.onPrimaryColor(true, 1));
        assertEquals(0xFF0000FF, c.cardBgColor(true, 1));
        // The unreadable 'zz' under theme gives the default 1, not the #FFFFFF under colors.
        assertEquals(1, c.backgroundColor(true, 1));
        assertEquals(1, c.primaryColor(false, 1));
    }

    @Test
    public void homeCacheAndSort() {
        Context c = DemoNewsApp.get();
        assertNull(HomeCacheStore.load(c));
        PostDto p = new PostDto();
        p.title = "Пост";
        NewsRepository.PostFilter f = new NewsRepository.PostFilter();
        f.categoryIds = new int[]{3};
        HomeCacheStore.save(c, List.of(new HomeSection("new_movies", "Новинки", "popular", f, List.of(p), false)));
        assertTrue(HomeCacheStore.savedAt(c) > 0);
        // Saving an empty list leaves the earlier save in place, so load still returns that one
        // section.
        HomeCacheStore.save(c, new ArrayList<>());
        List<HomeSection> back = HomeCacheStore.load(c);
        HomeSection s = back.get(0);
        assertEquals("1 new_movies Новинки popular false 3 Пост", back.size() + " " + s.key + " " + s.title + " " + s.sort
                + " " + s.loading + " " + s.filter.categoryIds[0] + " " + s.posts.get(0).title);
        // Text that is not JSON, a JSON array that is not of objects, and an object as the loading
        // field all load as null.
        for (String broken : new String[]{"{not json", "[1,2]", "[{\"key\":\"k\",\"loading\":{}}]"}) {
            c.getSharedPreferences("home_cache_v3", 0).edit().putString("sections_json", broken).commit();
            assertNull(broken, HomeCacheStore.load(c));
        }

        SettingsManager settings = DemoNewsApp.get().settings();
        settings.setNewsSort("rating");
        assertEquals("rating", settings.newsSort());
        settings.setNewsSort("  ");
        // A blank sort reads back as "date", and so does null, which also replaces the earlier
        // "popular".
        assertEquals("date", settings.newsSort());
        settings.setNewsSort("popular");
        settings.setNewsSort(null);
        assertEquals("date", settings.newsSort());
    }
}
