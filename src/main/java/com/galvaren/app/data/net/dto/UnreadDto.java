/*
 * Holds a single unread message count.
 */
package com.galvaren.app.data.net.dto;

public class UnreadDto {
    public int unread_messages;
}
