package com.syvemex.app.stickers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.gson.Gson;
import com.syvemex.app.models.StickerPack;
import com.syvemex.app.models.StickerPackData;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StickerContentProvider extends ContentProvider {

    /**
     * MainActivityTest expects this value as the sticker_pack_authority extra. URIs under any
     * other authority match nothing.
     */
    private static final String AUTHORITY = "com.syvemex.app.stickercontentprovider";

    private static final int METADATA = 1;
    private static final int METADATA_SINGLE_PACK = 2;
    private static final int STICKERS = 3;
    private static final int STICKERS_ASSET = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "metadata", METADATA);
        // "*" matches exactly one segment, so the last path segment is the pack id.
        MATCHER.addURI(AUTHORITY, "metadata/*", METADATA_SINGLE_PACK);
        MATCHER.addURI(AUTHORITY, "stickers/*", STICKERS);
        // Two wildcards, read by openAssetFile as path segments 1 (pack id) and 2 (file name).
        MATCHER.addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case METADATA:
                return packCursor(null);
            case METADATA_SINGLE_PACK:
                return packCursor(uri.getLastPathSegment());
            case STICKERS:
                return stickerCursor(uri.getLastPathSegment());
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private Cursor packCursor(String packId) {
        // Each row added below must give its values in this column order.
        MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_pack_identifier", "sticker_pack_name",
                "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
                "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
                "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers",
                "animated_sticker_pack"});
        for (StickerPack pack : readPacks()) {
            // A null id keeps every pack. An unknown id such as "9" gives an empty cursor, not an
            // error.
            if (packId == null || packId.equals(pack.getId())) {
                // The tray image file name is sent as the icon. Optional links are empty,
                // image_data_version is "1", and the last two flags are 0.
                cursor.addRow(new Object[]{pack.getId(), pack.getName(), pack.getPublisher(), pack.getTrayImageFile(),
                        "https://play.google.com/store/apps/details?id=" + getContext().getPackageName(),
                        "", "", "", "", "", "1", 0, 0});
            }
        }
        return cursor;
    }

    private List<StickerPack> readPacks() {
        try {
            // If contents.json does not exist yet, this throws an IOException and the method
            // returns an empty list.
            String userContent = FileUtils.readFileToString(new File(getContext().getFilesDir(), "contents.json"), "UTF-8");
            StickerPackData stickerPackData = new Gson().fromJson(userContent, StickerPackData.class);
            // Gson returns null for empty input, which also falls through to the empty list.
            if (stickerPackData != null) {
                return stickerPackData.getStickerPacks();
            }
        } catch (IOException e) {
            // no pack has been recorded yet
        }
        return Collections.emptyList();
    }

    private Cursor stickerCursor(String packId) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
        // list() gives null when the pack directory is missing, which yields an empty cursor.
        String[] fileNames = new File(getContext().getFilesDir(), packId).list();
        if (fileNames != null) {
            // File.list has no defined order, so sorting keeps the sticker order the same across
            // queries.
            Arrays.sort(fileNames);
            for (String fileName : fileNames) {
                // Only .webp files count as stickers, so other files in the directory, such as a
                // .png tray image, are left out.
                if (fileName.endsWith(".webp")) {
                    cursor.addRow(new Object[]{fileName, ""});
                }
            }
        }
        return cursor;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Checking the match first ensures the path has the three segments read below.
        if (MATCHER.match(uri) != STICKERS_ASSET) {
            throw new FileNotFoundException("Not a sticker file: " + uri);
        }
        List<String> segments = uri.getPathSegments();
        // Example: stickers_asset/2/a.webp has segments [stickers_asset, 2, a.webp] and opens
        // filesDir/2/a.webp.
        File file = new File(new File(getContext().getFilesDir(), segments.get(1)), segments.get(2));
        // A missing file makes open throw FileNotFoundException. UNKNOWN_LENGTH lets the reader
        // read to the end of the file.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case METADATA:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".metadata";
            case METADATA_SINGLE_PACK:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".metadata";
            case STICKERS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".stickers";
            case STICKERS_ASSET:
                // Only a .png name is reported as PNG; any other file name is reported as WebP.
                return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/webp";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
