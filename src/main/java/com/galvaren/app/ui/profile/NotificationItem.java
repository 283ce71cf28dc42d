/*
 * Holds one immutable notification entry: a type matching one of the two constants, a title, a
 * subtitle and an id whose meaning depends on the type.
 */
package com.galvaren.app.ui.profile;

public class NotificationItem {
    public static final String TYPE_NEWS = "news";
    public static final String TYPE_MESSAGE = "message";

    public final String type;
    public final String title;
    public final String subtitle;
    public final int refId; // post id or dialog user id

    public NotificationItem(String type, String title, String subtitle, int refId) {
        this.type = type;
        this.title = title;
        this.subtitle = subtitle;
        this.refId = refId;
    }
}
