/*
 * Two unread counts, one for messages and one for notifications.
 */
package com.galvaren.app.data.net.dto;

public class CountersDto {
    public int unread_messages;
    public int unread_notifications;
}
