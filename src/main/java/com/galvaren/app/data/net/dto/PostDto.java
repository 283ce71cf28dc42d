/*
 * Carries one post as public fields with no behaviour: titles in three forms, short story, media
 * links, counts, rating figures in several forms, per-user liked and bookmarked flags, and
 * descriptive text such as year, countries and directors. PostDetailDto extends it, so any field
 * added here also appears on detail responses.
 */
package com.galvaren.app.data.net.dto;

import com.google.gson.annotations.SerializedName;

public class PostDto {
    public int id;
    public String title;
    public String title_en;
    public String title_alt;
    public String short_story;
    public String image_url;
    public String[] categories;
    public String genres;
    public String date;
    /**
     * Gson accepts either comments_count or comments when reading, and writes comments_count.
     */
    @SerializedName(value = "comments_count", alternate = {"comments"})
    public int comments_count;
    public int views;
    /**
     * Two rating values sit side by side: rating, and the dle_ group that carries type, scale, raw
     * value, likes, dislikes and vote count.
     */
    public double rating;
    public double dle_rating;
    public int dle_rating_type;
    public int dle_rating_scale;
    public int dle_rating_raw;
    public int dle_likes;
    public int dle_dislikes;
    public int dle_vote_num;
    public boolean liked;
    public boolean bookmarked;
    public int like_count;
    public String iframe_url;
    public String alt_name;
    public String video_url;
    public String trailer_url;
    public String video_type;
    public String actors_text;
    public String description;
    public String countries;
    public String year;
    public String time;
    public String age;
    public String quality;
    public String rating_kp;
    public String rating_imdb;
    public String premiere_ru;
    public String premiere_world;
    public String directors;
    public String author;
}
