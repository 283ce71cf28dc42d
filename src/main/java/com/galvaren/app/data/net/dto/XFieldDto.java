/*
 * Describes one configurable extra field: key, labels, type, default, allowed values, options, and
 * required and multiple flags.
 */
package com.galvaren.app.data.net.dto;

import com.google.gson.annotations.SerializedName;

public class XFieldDto {
    public String key;
    public String title;
    public String desc;
    public String type;
    /**
     * Java forbids a field called default, so the JSON key default is mapped onto defaultValue.
     */
    @SerializedName("default")
    public String defaultValue;
    public String values;
    public boolean required;
    public boolean multiple;
    public String[] options;
}
