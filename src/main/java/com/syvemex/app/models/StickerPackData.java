package com.syvemex.app.models;

import java.util.List;

/**
 * Root object of contents.json. It is parsed from the server reply in MainActivity and from the
 * local copy under filesDir in StickerContentProvider.
 */
public class StickerPackData {

    /**
     * Base URL that openPack passes to both the download and the contents record.
     */
    private String url;
    private List<StickerPack> stickerPacks;
    private AppUpdate appUpdate;
    private Notification notification;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<StickerPack> getStickerPacks() {
        return stickerPacks;
    }

    public void setStickerPacks(List<StickerPack> stickerPacks) {
        this.stickerPacks = stickerPacks;
    }

    public AppUpdate getAppUpdate() {
        return appUpdate;
    }

    public Notification getNotification() {
        return notification;
    }
}
