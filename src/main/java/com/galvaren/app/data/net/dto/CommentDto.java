/*
 * One comment as read from JSON: ids, parent, author fields, date, text, like count and liked
 * flag. The nested ReplyTo holds the fullname and author found under reply_to.
 */
package com.galvaren.app.data.net.dto;

import com.google.gson.annotations.SerializedName;

public class CommentDto {
    public static class ReplyTo {
        public String fullname;
        public String author;
    }

    public int id;
    public int post_id;
    public int user_id;
    public int parent;
    /**
     * Gson fills this from user_avatar, foto or avatar, and writes it back as user_avatar.
     */
    @SerializedName(value = "user_avatar", alternate = {"foto", "avatar"})
    public String user_avatar;
    /**
     * Reads user_fullname or fullname, and writes user_fullname.
     */
    @SerializedName(value = "user_fullname", alternate = {"fullname"})
    public String user_fullname;
    public String author;
    public String date;
    public String text;
    public int like_count;
    public boolean liked;
    public ReplyTo reply_to;
}
