package com.galvaren.app.data.net.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Accepts both "sender_id"/"from_user_id" and "content"/"text" key spellings.
 */
public class MessageDto {
    public int id;
    @SerializedName(value = "sender_id", alternate = {"from_user_id"})
    public int sender_id;
    @SerializedName(value = "content", alternate = {"text"})
    public String content;
    /**
     * Typed as Object so Gson accepts whatever JSON shape the server sends for the timestamp.
     */
    @SerializedName("created_at")
    public Object created_at;
    public boolean is_out;
    public boolean is_read;
    public String sender_avatar;

    /**
     * Message text (read from either `content` or `text`), or an empty
     * string when absent.
     */
    public String text() {
        return content != null ? content : "";
    }
}
