/*
 * One notification with id, type, title, date, sender id and name, a conversation id and an unread
 * count.
 */
package com.galvaren.app.data.net.dto;

public class NotificationDto {
    public int id;
    public String type;
    public String title;
    public String date;
    public int from_user_id;
    public String from_user_name;
    public int conversation_id;
    public int unread_count;
}
