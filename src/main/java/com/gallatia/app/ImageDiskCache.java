/*
 * Stores downloaded image bytes as files named by the SHA-256 of their URL, expiring them by age
 * and bounding the directory by total size and file count. get reads an entry and deletes it if it
 * is expired or out of bounds. put writes through a temporary file, moves it into place and then
 * trims older entries. One static lock serializes these operations across all instances.
 */
package com.gallatia.app;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

final class ImageDiskCache {
    private static final Object LOCK = new Object();

    private final File directory;
    private final long maxAge, maxBytes;
    private final int maxEntryBytes, maxFiles;

    ImageDiskCache(File directory) {
        // Defaults: 24 MiB in total, 4 MiB per entry, 256 files and seven days of age.
        this(directory, 24 * 1024 * 1024L, 4 * 1024 * 1024, 256, 7L * 24 * 60 * 60 * 1000L);
    }

    ImageDiskCache(File directory, long maxBytes, int maxEntryBytes, int maxFiles, long maxAge) {
        this.directory = directory;
        this.maxBytes = maxBytes;
        this.maxEntryBytes = maxEntryBytes;
        this.maxFiles = maxFiles;
        this.maxAge = maxAge;
    }

    private File file(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, giving a 64-character name plus
            // ".img".
            for (byte b : digest) value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return new File(directory, value + ".img");
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    byte[] get(String url) {
        synchronized (LOCK) {
            File cached = file(url);
            long age = System.currentTimeMillis() - cached.lastModified();
            if (!cached.isFile()) return null;
            // A modification time in the future (negative age) is treated like an expired one, as
            // are empty files and files above the entry limit.
            if (age < 0 || age >= maxAge || cached.length() <= 0
                    || cached.length() > maxEntryBytes) {
                cached.delete();
                return null;
            }
            try {
                return Files.readAllBytes(cached.toPath());
            } catch (IOException ignored) {
                return null;
            }
        }
    }

    void put(String url, byte[] bytes) {
        // Entries that are empty or could never fit are rejected before the lock is taken.
        if (bytes.length == 0 || bytes.length > maxEntryBytes || bytes.length > maxBytes) return;
        synchronized (LOCK) {
            File temporary = null;
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) return;
                // Bytes are written to a temporary file first and only moved under the final name
                // once fully written.
                temporary = File.createTempFile("art-", ".tmp", directory);
                Files.write(temporary.toPath(), bytes);
                File destination = file(url);
                Files.move(temporary.toPath(), destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                trim(destination);
            } catch (IOException ignored) {
            } finally {
                // After a successful move the temporary path no longer exists; after a failure
                // this removes the partial file.
                if (temporary != null) temporary.delete();
            }
        }
    }

    void remove(String url) {
        synchronized (LOCK) {
            file(url).delete();
        }
    }

    void clear() {
        synchronized (LOCK) {
            File[] items = directory.listFiles(item -> item.isFile()
                    && (item.getName().endsWith(".img") || item.getName().endsWith(".tmp")));
            if (items == null) return;
            for (File item : items) item.delete();
        }
    }

    /**
     * Visits entries oldest first and deletes each one that is expired or future-dated, or while
     * the total stays above maxBytes or the count above maxFiles. The entry just written is always
     * kept. With 257 fresh files under the byte limit, only the oldest is removed.
     */
    private void trim(File newest) {
        File[] items = directory.listFiles(item -> item.isFile() && item.getName().endsWith(".img"));
        if (items == null) return;
        Arrays.sort(items, Comparator.comparingLong(File::lastModified));
        long total = 0;
        int count = items.length;
        for (File item : items) total += item.length();
        long now = System.currentTimeMillis();
        for (File item : items) {
            if (item.equals(newest)) continue;
            long age = now - item.lastModified();
            if (total <= maxBytes && count <= maxFiles && age >= 0 && age < maxAge) continue;
            long size = item.length();
            if (item.delete()) {
                total -= size;
                count--;
            }
        }
    }
}
