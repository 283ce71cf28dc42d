/*
 * Token plus a user's id, name and avatar, held as public fields.
 */
package com.galvaren.app.data.net.dto;

public class AuthDto {
    public String token;
    public int user_id;
    public String user_name;
    public String user_avatar;
}
