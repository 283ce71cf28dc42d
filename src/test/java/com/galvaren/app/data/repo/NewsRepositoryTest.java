/*
 * Checks how NewsRepository.posts turns a PostFilter's category ids into the built request's
 * query: only positive ids are joined by commas into category_ids, and the category argument goes
 * to category_id. An id list with no positive ids, an empty list or a null filter leaves
 * category_ids out.
 */
package com.galvaren.app.data.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvaren.app.AppTest;

import org.junit.Test;

import okhttp3.HttpUrl;

/** NewsRepository.posts: the filter's category ids as a comma list of the positive ones. */
public class NewsRepositoryTest extends AppTest {
    /**
     * Asks for page 2 of 10 sorted by date with the given category and ids, and returns the URL of
     * the request that posts builds.
     */
    private static HttpUrl url(Integer category, int... ids) {
        NewsRepository.PostFilter f = new NewsRepository.PostFilter();
        f.categoryIds = ids;
        return new NewsRepository().posts(category, 2, 10, "date", null, f).request().url();
    }

    @Test
    public void categoryIdList() {
        HttpUrl u = url(4, 3, 0, 7, -1);
        assertEquals("3,7", u.queryParameter("category_ids"));
        assertEquals("4", u.queryParameter("category_id"));
        assertNull(url(null, 0, -1).queryParameter("category_ids"));
        assertNull(url(null).queryParameter("category_ids"));
        assertNull(new NewsRepository().posts(null, 1, 10, "date", null, null).request().url().queryParameter("category_ids"));
    }
}
