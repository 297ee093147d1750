package com.syvemex.app.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syvemex.app.R;
import com.syvemex.app.stickers.StickerPackManager;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private ListView list;

    /** Runs the main looper until the work of another thread has reached it. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 seconds, before the test fails.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
            // Runs the tasks that runOnUiThread posted. Without this the condition could never
            // become true.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent tap(int position) throws InterruptedException {
        // A null view is enough to fire the item listener, and the position is also used as the
        // id.
        list.performItemClick(null, position, position);
        // A one-element array lets the lambda keep the intent it found.
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Before
    public void start() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The ListView passed to setContentView is the only child of the content frame.
        list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The adapter is set only in showPacks, so this waits until contents.json has been fetched
        // and parsed.
        idleUntil(() -> list.getAdapter() != null);
    }

    @Test
    public void startListsPacksAndShowsNotification() {
        String listed = list.getAdapter().getItem(0) + ", " + list.getAdapter().getItem(1);
        System.out.println("Listed packs: " + listed);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Warm Colours, Cool Colours", listed);
        assertEquals("New sticker packs are out!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void tapDownloadsRecordsAndAddsToWhatsApp() throws InterruptedException {
        Intent intent = tap(0);
        System.out.println("Started " + intent + " " + intent.getExtras());
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", intent.getAction());
        assertEquals("1", intent.getStringExtra("sticker_pack_id"));
        assertEquals("com.syvemex.app.stickercontentprovider", intent.getStringExtra("sticker_pack_authority"));
        assertEquals("Warm Colours", intent.getStringExtra("sticker_pack_name"));
        // The first tap both downloads the pack and records it in contents.json.
        assertTrue(StickerPackManager.isPackInContents("1", activity.getFilesDir()));

        File packDir = new File(activity.getFilesDir(), "1");
        // Deleting the pack directory and tapping again still starts WhatsApp without recreating
        // the directory, which shows that a recorded pack is not downloaded again.
        FileUtils.deleteQuietly(packDir);
        assertEquals("1", tap(0).getStringExtra("sticker_pack_id"));
        assertFalse("downloaded again", packDir.exists());
    }

    @Test
    public void whatsAppReadsTheAddedPackFromTheProvider() throws Exception {
        // Taps pack "2" and builds URIs from the authority that the intent carries.
        String provider = "content://" + tap(1).getStringExtra("sticker_pack_authority") + "/";
        ContentResolver whatsApp = activity.getContentResolver();
        try (Cursor packs = whatsApp.query(Uri.parse(provider + "metadata"), null, null, null, null)) {
            assertTrue(packs.moveToFirst());
            // Only the tapped pack is recorded, so the metadata query returns a single row.
            assertEquals(1, packs.getCount());
            assertEquals("Cool Colours", packs.getString(packs.getColumnIndexOrThrow("sticker_pack_name")));
            assertEquals("tray.png", packs.getString(packs.getColumnIndexOrThrow("sticker_pack_icon")));
        }
        try (Cursor stickers = whatsApp.query(Uri.parse(provider + "stickers/2"), null, null, null, null)) {
            assertTrue(stickers.moveToFirst());
            // Pack 2 is expected to hold three .webp stickers.
            assertEquals(3, stickers.getCount());
            // left open: Robolectric's ParcelFileDescriptor.close needs java.io opened to it on this JDK
            Uri sticker = Uri.parse(provider + "stickers_asset/2/" + stickers.getString(0));
            // Reading one byte shows the file was opened through the provider; -1 would mean it is
            // empty.
            assertNotEquals(-1, whatsApp.openAssetFileDescriptor(sticker, "r").createInputStream().read());
            assertEquals("image/webp", whatsApp.getType(sticker));
        }
        // An unknown pack id gives an empty cursor, not an error.
        assertEquals(0, whatsApp.query(Uri.parse(provider + "metadata/9"), null, null, null, null).getCount());
        assertThrows(FileNotFoundException.class, () -> whatsApp.openAssetFileDescriptor(Uri.parse(provider + "stickers_asset/2/missing.webp"), "r"));
    }

    @Test
    public void noNetworkShowsDialogAndDownloadFailedToast() {
        // With no active network, the dialog and toast are checked right after the click, with no
        // looper idling.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.performItemClick(null, 1, 1);
        assertEquals(activity.getString(R.string.enable_internet_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(activity.getString(R.string.toast_pack_download_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
