/*
 * One home feed section: key, title, count, category ids, sort, and posts.
 */
package com.galvaren.app.data.net.dto;

public class HomeFeedSectionDto {
    public String key;
    public String title;
    public int count;
    public int[] category_ids;
    public String sort;
    public PostDto[] posts;
}
