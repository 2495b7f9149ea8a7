/*
 * Finds the channel JSON without unzipping the APK. It locates the ZIP end-of-central-directory
 * record and follows its offset to the APK Signing Block, which sits just before the central
 * directory. It checks the block's magic, then walks the ID-value pairs. Each unexpected layout
 * gives null, and getChannelInfoMap turns any thrown exception into null as well.
 */
package com.mm.radar.walle;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reads the channel info that packaging wrote into the installed APK's signing block (a JSON
 * object of string values under block ID 0x71777777).
 */
public class WalleChannelReader {

    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final int EOCD_SIG = 0x06054b50;
    private static final String APK_SIG_MAGIC = "APK Sig Block 42";

    /**
     * The channel info map, or null when the APK has none or cannot be read.
     */
    public static Map<String, String> getChannelInfoMap(Context context) {
        try {
            String json = readChannelJson(new File(context.getApplicationInfo().sourceDir));
            if (json == null) return null;
            JSONObject obj = new JSONObject(json);
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                String key = it.next();
                // optString stores non-string JSON values in their string form.
                map.put(key, obj.optString(key));
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    private static String readChannelJson(File apk) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(apk, "r")) {
            long len = raf.length();
            // end of central directory: 22 bytes plus a comment of at most 65535
            int tailLen = (int) Math.min(len, 22 + 0xffff);
            ByteBuffer tail = read(raf, len - tailLen, tailLen);
            int eocd = -1;
            // Scans backwards from the last offset where a 22-byte record fits, so the signature
            // nearest the end wins. A file shorter than 22 bytes finds none.
            for (int i = tailLen - 22; i >= 0; i--) {
                if (tail.getInt(i) == EOCD_SIG) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) return null;
            // Bytes 16 to 19 of the record hold the central directory's offset, read as an
            // unsigned value.
            long cdOffset = tail.getInt(eocd + 16) & 0xffffffffL;
            // At least 32 bytes must come before it: the 24-byte footer plus the block's leading
            // 8-byte size.
            if (cdOffset < 32) return null;
            // The footer is the block's trailing 8-byte size followed by the 16-byte magic.
            ByteBuffer footer = read(raf, cdOffset - 24, 24);
            byte[] magic = new byte[16];
            footer.position(8);
            footer.get(magic);
            if (!APK_SIG_MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))) return null;
            long blockSize = footer.getLong(0);
            // the block: its size (not counting this field), the ID-value pairs, its size, the magic
            long pairsStart = cdOffset - blockSize;
            long pairsLen = blockSize - 24;
            if (blockSize < 24 || pairsStart < 8 || pairsLen > Integer.MAX_VALUE) return null;
            ByteBuffer pairs = read(raf, pairsStart, (int) pairsLen);
            while (pairs.remaining() >= 12) {
                long pairLen = pairs.getLong();
                int id = pairs.getInt();
                // A length that is too short, or that runs past the pairs, ends the whole lookup
                // instead of skipping one entry.
                if (pairLen < 4 || pairLen - 4 > pairs.remaining()) return null;
                byte[] value = new byte[(int) (pairLen - 4)];
                pairs.get(value);
                // The first pair with the channel ID wins, and its value is decoded as UTF-8.
                if (id == CHANNEL_BLOCK_ID) return new String(value, StandardCharsets.UTF_8);
            }
            return null;
        }
    }

    private static ByteBuffer read(RandomAccessFile raf, long offset, int size) throws IOException {
        byte[] data = new byte[size];
        raf.seek(offset);
        raf.readFully(data);
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }
}
