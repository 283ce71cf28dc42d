/*
 * Conversation list entry: ids, user names, photo, unread count and last message.
 */
package com.galvaren.app.data.net.dto;

public class DialogDto {
    public int conversation_id;
    public int user_id;
    public String name;
    public String fullname;
    public String foto;
    public int unread_count;
    public DialogLastDto last;
}
