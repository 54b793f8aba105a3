/*
 * Replacement for the APK expansion zip library (not served by a registry): finds a zip's entries
 * through its central directory and opens a stored (uncompressed) entry as a file descriptor at its
 * data offset.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ZipResourceFile {
    private static final int END_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int STORED = 0;

    private final File file;
    /** Stored entries: { data offset, length }. */
    private final Map<String, long[]> entries = new HashMap<String, long[]>();

    public ZipResourceFile(String zipFileName) throws IOException {
        file = new File(zipFileName);
        RandomAccessFile zip = new RandomAccessFile(file, "r");
        try {
            int tail = (int) Math.min(zip.length(), 0xffff + 22);
            ByteBuffer end = read(zip, zip.length() - tail, tail);
            int pos = tail - 22;
            while (pos >= 0 && end.getInt(pos) != END_SIGNATURE) {
                pos--;
            }
            if (pos < 0) {
                throw new IOException("Not a zip file: " + zipFileName);
            }
            int count = end.getShort(pos + 10) & 0xffff;
            ByteBuffer dir = read(zip, end.getInt(pos + 16) & 0xffffffffL, end.getInt(pos + 12));
            for (int i = 0, at = 0; i < count; i++) {
                if (dir.getInt(at) != CENTRAL_SIGNATURE) {
                    throw new IOException("Bad central directory in " + zipFileName);
                }
                int nameLength = dir.getShort(at + 28) & 0xffff;
                String name = new String(dir.array(), at + 46, nameLength, StandardCharsets.UTF_8);
                if ((dir.getShort(at + 10) & 0xffff) == STORED) {
                    long header = dir.getInt(at + 42) & 0xffffffffL;
                    ByteBuffer local = read(zip, header, 30);
                    long data = header + 30 + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
                    entries.put(name, new long[] { data, dir.getInt(at + 20) & 0xffffffffL });
                }
                at += 46 + nameLength + (dir.getShort(at + 30) & 0xffff) + (dir.getShort(at + 32) & 0xffff);
            }
        } finally {
            zip.close();
        }
    }

    private static ByteBuffer read(RandomAccessFile zip, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        zip.seek(offset);
        zip.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The stored entry's descriptor; null when there is no such stored entry. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        long[] entry = entries.get(assetPath);
        if (entry == null) {
            return null;
        }
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry[0], entry[1]);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
