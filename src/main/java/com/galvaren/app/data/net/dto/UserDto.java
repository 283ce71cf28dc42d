/*
 * Profile record of a user: id, names, email, photo, land, info, group and two count fields.
 */
package com.galvaren.app.data.net.dto;

public class UserDto {
    public int user_id;
    public String fullname;
    public String name;
    public String email;
    public String foto;
    public String land;
    public String info;
    public int user_group;
    public int news_num;
    public int comm_num;
}
