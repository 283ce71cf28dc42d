/*
 * Checks the field rules the post page relies on: year and age picked from several source fields,
 * rating formatting, URL cleanup and the two extra-field formats. Each test feeds raw strings and
 * compares joined results.
 */
package com.galvaren.app.util;

import static org.junit.Assert.assertEquals;

import com.galvaren.app.AppTest;
import com.galvaren.app.data.net.dto.PostDto;

import org.junit.Test;

import java.util.Map;

/** The rules the post page reads its fields by: PostMetaUtils, RatingUtils, XFieldUtils, HtmlUtils.normalizeUrl. */
public class PostFieldUtilsTest extends AppTest {
    /**
     * Fills only the four source fields and returns year and age joined by "/", so an unresolved
     * part shows as empty.
     */
    static String yearAndAge(String year, String world, String ru, String age) {
        PostDto p = new PostDto();
        p.year = year;
        p.premiere_world = world;
        p.premiere_ru = ru;
        p.age = age;
        return PostMetaUtils.resolveYear(p) + "/" + PostMetaUtils.resolveAge(p);
    }

    @Test
    public void yearAndAgeComeFromEachSourceField() {
        // The year field wins when it holds a year; otherwise the world premiere date is used,
        // then a Russian date like "05.03.2021". "120190" is not accepted as a year. Age keeps
        // only its number, so "—" gives "".
        assertEquals("2016/16", yearAndAge("2016", "2001-01-01", "2002", "16+"));
        assertEquals("2021/18", yearAndAge("", "2021-03-05", "2002", "от 18 лет"));
        assertEquals("2021/", yearAndAge(null, "скоро", "05.03.2021", "—"));
        assertEquals("/", yearAndAge("120190", null, "", null));
    }

    @Test
    public void ratingFormatGivesOneDecimalOrNothing() {
        // " 7,45 " is trimmed, its comma read as a decimal point and rounded to 7.5; whole numbers
        // gain ".0".
        assertEquals("8.0 7.5 6.3", RatingUtils.format("8") + " " + RatingUtils.format(" 7,45 ") + " " + RatingUtils.format("6.3"));
        // Null, blank, non-numeric, zero, negative and NaN values all give "" rather than a
        // rating.
        for (String none : new String[]{null, " ", "abc", "0", "-1", "NaN"}) assertEquals("", RatingUtils.format(none));
    }

    @Test
    public void urlsKeepTheirEscapesAndAnEncodedAddressIsDecoded() {
        // Surrounding quotes and spaces are stripped, but %20 and + stay as written; a fully
        // encoded address is decoded once, so %2520 becomes %20.
        assertEquals("https://h.example/a%20b+c.mp4?t=1+2", HtmlUtils.normalizeUrl(" \"https://h.example/a%20b+c.mp4?t=1+2\" "));
        assertEquals("https://h.example/v/a%20b.mp4", HtmlUtils.normalizeUrl("https%3A%2F%2Fh.example%2Fv%2Fa%2520b.mp4"));
    }

    @Test
    public void xfieldsReadBothFormats() {
        // In the pipe format "||" separates entries and a single pipe stays inside a value; in
        // JSON, numbers come back as text.
        Map<String, String> pipes = XFieldUtils.parse("a|https://p.example/e?x|y||b| 2016 ||c|||z"), json = XFieldUtils.parse(" {\"a\":\"x\",\"b\":3,\"c\":[1]} ");
        // Values are trimmed, so " 2016 " gives "2016", and the empty "c" and "z" both give "".
        assertEquals("https://p.example/e?x|y 2016  ", XFieldUtils.get(pipes, "a") + " " + XFieldUtils.get(pipes, "b") + " " + XFieldUtils.get(pipes, "c") + " " + XFieldUtils.get(pipes, "z"));
        assertEquals("x 3 ", XFieldUtils.get(json, "a") + " " + XFieldUtils.get(json, "b") + " " + XFieldUtils.get(json, "c"));
        // Broken JSON and null both parse to an empty map, and reading from a null map gives "".
        assertEquals(0, XFieldUtils.parse("{broken").size() + XFieldUtils.parse(null).size() + XFieldUtils.get(null, "a").length());
    }
}
