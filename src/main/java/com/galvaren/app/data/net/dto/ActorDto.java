/*
 * Actor record: numeric id, two name forms, profession, photo and slug.
 */
package com.galvaren.app.data.net.dto;

public class ActorDto {
    public int id;
    public String name;
    public String name_en;
    public String profession;
    public String photo;
    public String slug;
}
