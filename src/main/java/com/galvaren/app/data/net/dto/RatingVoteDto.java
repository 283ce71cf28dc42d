/*
 * Holds the same dle_ rating fields as PostDto together with a user_vote value.
 */
package com.galvaren.app.data.net.dto;

public class RatingVoteDto {
    public double dle_rating;
    public int dle_rating_type;
    public int dle_rating_scale;
    public int dle_rating_raw;
    public int dle_likes;
    public int dle_dislikes;
    public int dle_vote_num;
    public int user_vote;
}
