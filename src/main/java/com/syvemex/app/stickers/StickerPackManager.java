/*
 * Fetches a zipped sticker pack over HTTP with OkHttp, saves it under a per-pack folder and
 * extracts it in place, reporting the outcome through PackCallback. addPackToContents and
 * isPackInContents share a contents.json index, read and written with Gson, that lists added
 * packs. isNetworkAvailable gates the download and shows a dialog when no suitable network is
 * active.
 */
package com.syvemex.app.stickers;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.syvemex.app.R;
import com.syvemex.app.models.StickerPack;
import com.syvemex.app.models.StickerPackData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StickerPackManager {

    /**
     * Receives the pack and true on success, or null and false on every failure path. For network
     * results it runs on OkHttp's background callback thread, but in the no-network case it runs
     * synchronously on the caller's thread. Callers that touch views must switch threads
     * themselves.
     */
    public interface PackCallback {
        public void onResult(StickerPack pack, boolean success);
    }

    /**
     * Read-modify-write on contents.json. createNewFile makes an empty file if none exists. An
     * empty file starts a fresh StickerPackData with an empty list; otherwise the stored list is
     * parsed and the pack appended. No check is made for an existing entry with the same id.
     * Malformed JSON throws an unchecked Gson exception, which is not caught here.
     */
    public static boolean addPackToContents(StickerPack pack, String basePath, File folderPath) {
        StickerPackData stickerPackData = new StickerPackData();
        List<StickerPack> mStickerPacks = new ArrayList<>();

        Gson gson = new GsonBuilder().create();

        try {

            String dir = folderPath.getAbsolutePath() + "/";

            File userContentFile = new File(dir
                    + "contents.json");

            userContentFile.createNewFile();

            final String userContent = org.apache.commons.io.FileUtils.readFileToString(userContentFile, "UTF-8");

            if (!userContent.equals("")) {
                stickerPackData = gson.fromJson(userContent, StickerPackData.class);
                mStickerPacks = stickerPackData.getStickerPacks();
            }

            mStickerPacks.add(pack);

            stickerPackData.setStickerPacks(mStickerPacks);
            // The stored url is replaced on every call, so the basePath of the most recent add is
            // the one kept.
            stickerPackData.setUrl(basePath);

            // Append is false, so the whole index is rewritten. Any IOException while reading or
            // writing returns false.
            org.apache.commons.io.FileUtils.writeStringToFile(new File(folderPath, "contents.json"), gson.toJson(stickerPackData, StickerPackData.class), "UTF-8", false);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void downloadStickerPack(StickerPack pack, String basePath, File directoryPath, PackCallback callback, Context context) {

        // Without a network the dialog is shown, the callback gets a failure immediately, and no
        // directory is created.
        if (!StickerPackManager.isNetworkAvailable(context)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.internet_connection_not_available);
            builder.setMessage(R.string.enable_internet_connection)
                    .setPositiveButton("Ok", null);
            AlertDialog alert = builder.create();
            alert.show();
            callback.onResult(null, false);
            return;
        }

        String dir = directoryPath.getAbsolutePath() + "/";
        // Example: directoryPath "/d", id "p1", sUrl "a.zip" gives folder "/d/p1", file
        // "/d/p1/a.zip" and request URL basePath + "p1/a.zip". So basePath must end with "/".
        File outputDir = new File(dir + pack.getId());

        outputDir.mkdirs();

        File outputFile = new File(dir + pack.getId() + "/" + pack.getSUrl());

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(basePath + pack.getId() + "/" + pack.getSUrl()).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(null, false);

            }

            @Override
            public void onResponse(Call call, Response response) {
                // Non-2xx responses are closed here and reported as failure, without touching the
                // file.
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onResult(null, false);
                } else {
                    // The whole body is loaded into memory by bytes() before writing. Any
                    // exception from writing or from ZipExtractor, which throws RuntimeException,
                    // becomes a failure result. The downloaded zip stays in the pack folder after
                    // extraction.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                        fileOutputStream.write(response.body().bytes());
                        fileOutputStream.close();

                        ZipExtractor.extract(outputFile, outputDir);
                        callback.onResult(pack, true);
                    } catch (Exception e) {
                        callback.onResult(null, false);
                    }
                }
            }
        });
    }

    /**
     * True only when the active network is Wi-Fi or mobile. Other types, and no active network,
     * return false.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo != null) {
            if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
            if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like addPackToContents, it creates an empty contents.json if none exists. It returns true on
     * the first id match in a linear scan, and false for an empty file, no match or an
     * IOException.
     */
    public static boolean isPackInContents(String packid, File directoryPath) {
        Gson gson = new GsonBuilder().create();

        try {

            String dir = directoryPath.getAbsolutePath() + "/";

            File userContentFile = new File(dir
                    + "contents.json");

            userContentFile.createNewFile();

            final String userContent = org.apache.commons.io.FileUtils.readFileToString(userContentFile, "UTF-8");

            if (!userContent.equals("")) {
                StickerPackData stickerPackData = gson.fromJson(userContent, StickerPackData.class);

                for (StickerPack mPack : stickerPackData.getStickerPacks()
                        ) {
                    if (mPack.getId().equals(packid)) {
                        return true;
                    }
                }
            }

            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
