/*
 * Keeps a random per-installation identifier and a first-run timestamp. Each is cached in a static
 * field and persisted twice: in a private file under the app's files directory and in a private
 * SharedPreferences store. Each getter tries the cache, then the file, then the preferences, and
 * generates and writes a new value only when all three come up empty. The private helpers record
 * failure text in installationException instead of throwing. Storage is reached through
 * MDeviceKit.getContext(), not through the Context argument.
 */
package com.talvetra.utils.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talvetra.encrypt.MDString;
import com.talvetra.utils.device.MDeviceKit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

/**
 * 获取installationId
 */
public class Instation {
    private static final String INSTALLATION_ID_FILE = MDString.decode(new byte[]{});
    private static final String INSTALLATION_TIME_FILE = MDString.decode(new byte[]{});

    /**
     * Once filled, later calls return this cached value without touching storage.
     */
    private static String installation_id = null;
    private static String firstRunTime = null;
    /**
     * Each public getter resets this to null, and any helper that fails during that call sets it.
     * A cache hit therefore leaves it null.
     */
    public static String installationException = null;
    /**
     * Synchronized on the class, so the check-then-generate sequence cannot create two different
     * timestamps in one process.
     */
    public static synchronized Long getFirstRunTime(Context context) {
        installationException = null;
        if (TextUtils.isEmpty(firstRunTime)) {
            String fileName = INSTALLATION_TIME_FILE;
            firstRunTime = readFromInternalStorage(fileName);
            if (TextUtils.isEmpty(firstRunTime)) {
                firstRunTime = readFromSharedPreferences(fileName);
            }
            if (TextUtils.isEmpty(firstRunTime)) {
                // Epoch milliseconds. The value is written to both stores so that either one can
                // restore it if the other is lost.
                firstRunTime = Long.toString(System.currentTimeMillis());
                writeToInternalStorage(fileName, firstRunTime);
                saveToSharedPreferences(fileName, firstRunTime);
            }
        }
        // Returns -1 when nothing could be read or written back. Unparsable text such as "abc"
        // also falls through to -1, and that text stays cached.
        if (TextUtils.isEmpty(firstRunTime)) {
            return -1L;
        } else {
            try {
                return Long.parseLong(firstRunTime);
            } catch (NumberFormatException e) {
                //ignore
            }
        }
        return -1L;
    }
    /**
     * Shares the class lock with getFirstRunTime, so the two getters never run concurrently and
     * both can safely reuse installationException.
     */
    public synchronized static String getInstallationId(Context context) {
        installationException = null;
        if (TextUtils.isEmpty(installation_id)) {
            String fileName = INSTALLATION_ID_FILE;
            installation_id = readFromInternalStorage(fileName);
            if (TextUtils.isEmpty(installation_id)) {
                installation_id = readFromSharedPreferences(fileName);
            }
            if (TextUtils.isEmpty(installation_id)) {
                // A new random UUID is used only when both the file and the preferences lack a
                // value; this happens on first run or after both are cleared.
                installation_id = UUID.randomUUID().toString();
                writeToInternalStorage(fileName, installation_id);
                saveToSharedPreferences(fileName, installation_id);
            }
        }
        return installation_id;
    }

    private static String readFromInternalStorage(String filename) {
        File installation = new File(MDeviceKit.getContext().getFilesDir(), filename);
        // A missing file is the normal first-run case. Returning null lets the caller fall back to
        // preferences.
        if (!installation.exists()) {
            installationException = String.format(MDString.decode(new byte[]{}), filename);
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(installation));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line terminators, so the lines are joined with no separator; the
            // single-line values written here come back unchanged.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (IOException e) {
            installationException = String.format(MDString.decode(new byte[]{}), filename, e.getMessage());
        } finally {
            // The reader is closed in finally so the file handle is released on both the success
            // and the IOException path.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return null;
    }
    private static void writeToInternalStorage(String filename, String data) {
        // MODE_PRIVATE replaces any existing file content. getBytes and FileReader both use the
        // default charset, so the value round-trips.
        try (FileOutputStream out = MDeviceKit.getContext().openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(data.getBytes());
        } catch (IOException e) {
            installationException = String.format(MDString.decode(new byte[]{}), filename, e.getMessage());
        }
    }

    private static String readFromSharedPreferences(String save) {
        String installationId = null;
        try {
            // This preferences file name is the same one saveToSharedPreferences uses, so reads
            // find what was saved.
            SharedPreferences preferences = MDeviceKit.getContext().getSharedPreferences(MDString.decode(new byte[]{}), Context.MODE_PRIVATE);
            installationId = preferences.getString(save, null);
        } catch (Exception e) {
            installationException = String.format(MDString.decode(new byte[]{}), save, e.getMessage());
        }
        return installationId;
    }
    private static void saveToSharedPreferences(String key, String save) {
        try {
            SharedPreferences preferences = MDeviceKit.getContext().getSharedPreferences(MDString.decode(new byte[]{}), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, save);
            // apply commits in memory at once and writes to disk asynchronously, so a disk failure
            // is never reported to installationException.
            editor.apply();
        } catch (Exception e) {
            installationException = String.format(MDString.decode(new byte[]{}), key, e.getMessage());
        }
    }
}
