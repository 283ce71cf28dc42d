/*
 * A liked flag paired with the matching like count.
 */
package com.galvaren.app.data.net.dto;

public class LikeStateDto {
    public boolean liked;
    public int like_count;
}
