package com.syvemex.app.stickers;

import com.google.gson.Gson;
import com.syvemex.app.models.StickerPack;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StickerPackManagerTest {

    /**
     * The failure test needs only the download of pack "9" to fail against this address.
     */
    private static final String SERVER = "http://127.0.0.1:8000/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static StickerPack pack(String id) {
        // Only id and sUrl are set; the other fields stay null.
        return new Gson().fromJson("{id:'" + id + "',sUrl:'pack.zip'}", StickerPack.class);
    }

    @Test
    public void contentsRecordAddedPacks() throws Exception {
        StickerPackManager.addPackToContents(pack("1"), SERVER, folder.getRoot());
        StickerPackManager.addPackToContents(pack("2"), SERVER, folder.getRoot());
        assertTrue(StickerPackManager.isPackInContents("1", folder.getRoot()));
        assertTrue(StickerPackManager.isPackInContents("2", folder.getRoot()));
        assertFalse(StickerPackManager.isPackInContents("3", folder.getRoot()));
        // The record keeps the server URL as well as the pack ids.
        assertTrue(FileUtils.readFileToString(new File(folder.getRoot(), "contents.json"), "UTF-8").contains(SERVER));
    }

    @Test
    public void packMissingOnServerFails() throws Exception {
        CountDownLatch failed = new CountDownLatch(1);
        StickerPackManager.downloadStickerPack(pack("9"), SERVER, folder.getRoot(), (downloaded, success) -> {
            // A failure is reported as a null pack with success false. The latch waits up to 10
            // seconds for the callback from the other thread.
            if (downloaded == null && !success) failed.countDown();
        }, RuntimeEnvironment.getApplication());
        assertTrue(failed.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void extractRefusesEntryOutsideTarget() throws Exception {
        File zip = folder.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry name climbs one level above the target folder and holds no data.
            out.putNextEntry(new ZipEntry("../evil.txt"));
        }
        assertThrows(RuntimeException.class, () -> ZipExtractor.extract(zip, folder.newFolder("target")));
        // Nothing may be written beside the target, even though extraction threw.
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());
    }
}
