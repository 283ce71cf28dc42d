/*
 * Extends PostDto with full story, tags, xfields, images, actors and user_rating_vote.
 */
package com.galvaren.app.data.net.dto;

public class PostDetailDto extends PostDto {
    public String full_story;
    public String tags;
    public int user_rating_vote;
    public String xfields;
    public String[] images;
    public ActorDto[] actors;
}
