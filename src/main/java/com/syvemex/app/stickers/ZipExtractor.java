/*
 * Unpacks every entry of a zip file into a target folder, streaming the bytes in 4096-byte chunks.
 * Before writing, each entry's canonical path is checked to lie inside the target. Missing parent
 * folders are created as needed. Any IOException, including a failed path check, stops extraction
 * as a RuntimeException, and entries already written stay on disk.
 */
package com.syvemex.app.stickers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

    /**
     * Example: "a/b/c.webp" returns "a/b", and "c.webp" returns null, meaning no folder is needed.
     * The split uses the platform separator.
     */
    private static String parentPath(String zipEntryName){
        int separatorIndex = zipEntryName.lastIndexOf(File.separatorChar);
        return separatorIndex == -1 ? null : zipEntryName.substring(0, separatorIndex);
    }

    public static void extract(File zipFile, File targetDirectory){
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String fileName = entry.getName();
                // The returned File is not used; the call acts only as a check that throws for an
                // entry leaving the target folder.
                resolveEntry(targetDirectory, fileName);
                if(entry.isDirectory()){
                    createDirectory(targetDirectory, fileName);
                } else {
                    String parentDir = parentPath(fileName);
                    if(parentDir != null)
                        createDirectory(targetDirectory, parentDir);
                    writeEntry(zis, targetDirectory, fileName);
                }

            }
        } catch (IOException e){
            throw new RuntimeException(e);
        }
    }

    private static File resolveEntry(File baseDirectory, String entryName) throws IOException {
        File file = new File(baseDirectory, entryName);
        String basePath = baseDirectory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Example: base "/t" with entry "../x" resolves to "/x", which is rejected. Comparing
        // against base plus a separator stops "/t2/x" from passing as a child of "/t".
        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
        return file;
    }

    private static void createDirectory(File baseDirectory, String directoryName) {
        File dir = new File(baseDirectory, directoryName);
        if(!dir.exists()) dir.mkdirs();
    }

    /**
     * The zip stream returns -1 at the end of the current entry, so only that entry's bytes are
     * copied. An existing file at the path is overwritten.
     */
    private static void writeEntry(InputStream entryInputStream, File targetDirectory, String entryName) throws IOException {

        int size;
        byte[] buffer = new byte[4096];

        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(targetDirectory, entryName)), 4096)) {
            while ((size = entryInputStream.read(buffer, 0, 4096)) != -1) {
                bos.write(buffer, 0, size);
            }
        }
    }
}
