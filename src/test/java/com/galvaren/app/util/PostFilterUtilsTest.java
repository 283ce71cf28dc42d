package com.galvaren.app.util;

import static org.junit.Assert.assertEquals;

import com.galvaren.app.AppTest;
import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.data.repo.NewsRepository.PostFilter;

import org.junit.Test;

import java.util.*;
import java.util.function.Consumer;

/** PostFilterUtils.filter: each filter field on its own. */
public class PostFilterUtilsTest extends AppTest {
    private final List<PostDto> POSTS = new ArrayList<>();

    private void post(String cats, String genres, String countries, String year, String kp, String type) {
        PostDto p = new PostDto();
        p.id = POSTS.size() + 1;
        p.categories = cats == null ? null : cats.split(",");
        p.genres = genres;
        p.countries = countries;
        p.year = year;
        p.rating_kp = kp;
        p.video_type = type;
        POSTS.add(p);
    }

    private String ids(Consumer<PostFilter> set) {
        PostFilter f = new PostFilter();
        set.accept(f);
        StringBuilder sb = new StringBuilder();
        for (PostDto p : PostFilterUtils.filter(POSTS, f)) sb.append(p.id);
        return sb.toString();
    }

    @Test
    public void eachFilterField() {
        post("1,4", "Драма, Криминал", "Россия, Беларусь", "2022", "6,9", "1");
        post("2,9", "Детектив", "США", "2019", "7.5", "2");
        post("11", "Мультфильм, Драма", "Япония", null, "x", " 1 ");
        post(null, null, null, "выход 2026-05-01", null, null);
        assertEquals(4, PostFilterUtils.filter(POSTS, null).size());
        assertEquals("1234", ids(f -> { }));
        assertEquals("23", ids(f -> f.categoryIds = new int[]{9, 11}));
        assertEquals("13", ids(f -> f.genre = " драма "));
        assertEquals("1", ids(f -> f.country = "беларусь"));
        assertEquals("14", ids(f -> f.yearFrom = 2020));
        assertEquals("1", ids(f -> f.yearFrom = f.yearTo = 2022));
        assertEquals("2", ids(f -> f.yearTo = 2019));
        assertEquals("12", ids(f -> f.ratingKpMin = 6.9));
        assertEquals("13", ids(f -> f.videoType = 1));
    }
}
