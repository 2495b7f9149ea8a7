/*
 * Provides a random UUID that persists for the app install, kept in three places: a static cache,
 * a file in the app's files directory and a SharedPreferences entry. getInstallationId checks the
 * cache, then the file, then preferences. Only when all three are empty does it generate a new
 * UUID and write it to both stores. The method is synchronized, so concurrent first calls cannot
 * each create a different id.
 */
package com.talvetra.obvavio.device;

import android.text.TextUtils;

import com.talvetra.obvavio.MMDString;
import com.talvetra.obvavio.tools.MContext;
import com.talvetra.obvavio.tools.SharedPreUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

/**
 * 自建UUID收集器
 *
 */
public class InstallationIDHelper {
    /**
     * Serves as both the file name and the preferences key, so the two stores use the same name.
     */
    private static final String INSTALLATION = MMDString.decode(new byte[]{});
    private static String installation_id = null;
    public synchronized static String getInstallationId(){
        if (TextUtils.isEmpty(installation_id)) {
            installation_id = readFromInternalStorage();
            // Reading preferences after the file lets the id survive the loss of the file. An id
            // recovered from preferences is not written back to the file.
            if (TextUtils.isEmpty(installation_id)) {
                installation_id = readFromSharedPreferences();
                if (TextUtils.isEmpty(installation_id)) {
                    installation_id = UUID.randomUUID().toString();
                    writeToInternalStorage(installation_id);
                    saveToSharedPreferences(installation_id);
                }
            }
        }
        return installation_id;
    }

    private static String readFromInternalStorage(){
        File installation = new File(MContext.getContext().getFilesDir(), INSTALLATION);
        // Returns null, not "", for a missing or unreadable file, so the caller moves on to the
        // next source.
        if(!installation.exists()) {
            return null;
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(installation));
            StringBuilder sb = new StringBuilder();

            String line;
            // Lines are joined without separators, so a trailing newline in the file does not
            // change the id.
            while((line = br.readLine()) != null) {
                sb.append(line);
            }

            return sb.toString();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private static void writeToInternalStorage(String id) {
        try (FileOutputStream fos = MContext.getContext()
                    .openFileOutput(INSTALLATION, 0)) {
            fos.write(id.getBytes());
        } catch (IOException e) {
        }
    }

    private static String readFromSharedPreferences(){
        return SharedPreUtils.getString(MMDString.decode(new byte[]{}), INSTALLATION);
    }

    private static void saveToSharedPreferences(String id){
        SharedPreUtils.putString(MMDString.decode(new byte[]{}) ,INSTALLATION , id);
    }
}
