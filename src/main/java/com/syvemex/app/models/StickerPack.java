package com.syvemex.app.models;

/**
 * One pack entry of contents.json as Gson fills it. The provider also uses the id as the name of
 * the directory under filesDir that holds the pack's sticker files.
 */
public class StickerPack {

    private String id;
    private String name;
    private String publisher;
    private String trayImageFile;
    private String sUrl;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getTrayImageFile() {
        return trayImageFile;
    }

    public String getSUrl() {
        return sUrl;
    }
}
