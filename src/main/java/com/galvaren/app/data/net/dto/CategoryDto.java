/*
 * Category record with id, two names, parent id, description and icon.
 */
package com.galvaren.app.data.net.dto;

public class CategoryDto {
    public int id;
    public String name;
    public String alt_name;
    public int parent_id;
    public String descr;
    public String icon;
}
