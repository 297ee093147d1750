package com.syvemex.app.models;

/**
 * Gson-filled holder for the appUpdate object of contents.json, with every field kept as a string.
 */
public class AppUpdate {

    private String forceUpdate;
    private String version;
    private String updateText;

    public String getForceUpdate() {
        return forceUpdate;
    }

    public String getVersion() {
        return version;
    }

    public String getUpdateText() {
        return updateText;
    }
}
