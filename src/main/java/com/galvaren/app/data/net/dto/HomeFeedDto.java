/*
 * Home feed payload: an array of sections plus cache_ttl_seconds and limit values.
 */
package com.galvaren.app.data.net.dto;

public class HomeFeedDto {
    public HomeFeedSectionDto[] sections;
    public int cache_ttl_seconds;
    public int limit;
}
