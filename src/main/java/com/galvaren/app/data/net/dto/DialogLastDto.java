/*
 * Last message summary: id, text and a creation time kept as a string.
 */
package com.galvaren.app.data.net.dto;

public class DialogLastDto {
    public int id;
    public String text;
    public String created_at;
}
