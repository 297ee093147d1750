/*
 * Loads the pack list from contents.json at the server_url resource and parses it with Gson. It
 * shows the pack names in a ListView built in code. A tap either passes an already recorded pack
 * to addStickerPackToWhatsApp or downloads it first and records it. OkHttp and the download report
 * on other threads, so each result is posted back with runOnUiThread. The click handler and
 * openPack read the parsed data that showPacks stores.
 */
package com.syvemex.app.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.syvemex.app.R;
import com.syvemex.app.models.StickerPack;
import com.syvemex.app.models.StickerPackData;
import com.syvemex.app.stickers.StickerPackManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends StickerHostActivity {

    /**
     * Set on the UI thread by showPacks. The list has no items before that, so openPack always
     * finds it filled.
     */
    private StickerPackData data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);

        // The file name is appended directly, so server_url must end with a slash.
        Request request = new Request.Builder().url(getString(R.string.server_url) + "contents.json").build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> showPackDownloadFailed());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply is closed and sent through onFailure, so it shows the same
                // failure as a network error.
                if (!response.isSuccessful()) {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // string() reads the whole body, which also closes it.
                StickerPackData packData = new Gson().fromJson(response.body().string(), StickerPackData.class);
                runOnUiThread(() -> showPacks(listView, packData));
            }
        });
    }

    private void showPacks(ListView listView, StickerPackData packData) {
        data = packData;
        List<String> names = new ArrayList<>();
        for (StickerPack pack : data.getStickerPacks()) {
            names.add(pack.getName());
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // Names were added in list order, so the clicked position is also the index into
        // getStickerPacks.
        listView.setOnItemClickListener((parent, view, position, id) -> openPack(data.getStickerPacks().get(position)));
        showUpdateOrNotification(data.getAppUpdate(), data.getNotification());
    }

    private void openPack(StickerPack pack) {
        // A pack already listed in filesDir/contents.json is handed over without downloading it
        // again.
        if (StickerPackManager.isPackInContents(pack.getId(), getFilesDir())) {
            addStickerPackToWhatsApp(pack.getId(), pack.getName());
            return;
        }
        StickerPackManager.downloadStickerPack(pack, data.getUrl(), getFilesDir(), (downloaded, success) -> runOnUiThread(() -> {
            // A failed download or a failed write to contents.json both end in the failure
            // message.
            if (success && StickerPackManager.addPackToContents(downloaded, data.getUrl(), getFilesDir())) {
                addStickerPackToWhatsApp(downloaded.getId(), downloaded.getName());
            } else {
                showPackDownloadFailed();
            }
        }), this);
    }
}
