package com.syvemex.app.models;

/**
 * Gson-filled holder for the notification object of contents.json. It has no setters, so values
 * come only from parsed JSON.
 */
public class Notification {

    private String id;
    private String type;
    private String message;
    private String url;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }
}
