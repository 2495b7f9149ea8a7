/*
 * Builds a JSON object that maps a fixed list of keys to fingerprints of directories. getDirectory
 * supplies up to six paths by Base64-decoding a list, getDirectoryKey supplies six keys, and
 * getDirFingerprint pairs them by index. Each fingerprint comes from generateDirectoryFingerprint,
 * which walks the tree recursively, joins entry names with separator strings and hashes the text
 * with a MessageDigest. Only names are used; file contents are never read.
 */
package com.talvetra.obvavio.device;

import com.talvetra.obvavio.MMDString;
import com.talvetra.obvavio.tools.MBase64;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * 采集指定目录的指纹
 */
public class DirectoryFingerprintHelper {
    private static final String[] getDirectory(){
        String[] result = new String[]{};
        String[] publicResults = new String[6];
        // Fills the array in order and stops at the first entry that fails to decode. That slot
        // and all later ones are left null.
        for (int i=0;i<6;++i) {
            try{
                publicResults[i] = new String(MBase64.decode(result[i].getBytes()));
            }catch (Exception e){
                break;
            }
        }
        return publicResults;
    }

    private static final String[] getDirectoryKey(){
        String[] returns = new String[]{
                MMDString.decode(new byte[]{}),
                MMDString.decode(new byte[]{}),
                MMDString.decode(new byte[]{}),
                MMDString.decode(new byte[]{}),
                MMDString.decode(new byte[]{}),
                MMDString.decode(new byte[]{})
        };
        return returns;
    }

    public static JSONObject getDirFingerprint() {
        String[] allDirectory = getDirectory();
        String[] allDirectoryKey = getDirectoryKey();
        JSONObject jsonObject = new JSONObject();
        try {
            // Keys and paths are matched by index, so both arrays must keep the same order. Any
            // exception, including one from a null path, ends the loop, and the object is returned
            // with only the keys added so far.
            for(int i=0;i<allDirectory.length;++i) {
                File directory = new File(allDirectory[i]);
                // A missing path, a path that is not a directory, or a listing that cannot be read
                // still gets its key, mapped to "".
                if (directory.exists() && directory.isDirectory() && directory.listFiles() != null) {
                    String fingerprintHex = generateDirectoryFingerprint(directory);
                    jsonObject.put(allDirectoryKey[i], fingerprintHex);
                } else {
                    jsonObject.put(allDirectoryKey[i], "");
                }
            }
        } catch (Exception e) {
        }
        return jsonObject;
    }

    private static String generateDirectoryFingerprint(File directory) {
        StringBuilder fileInfo = new StringBuilder();
        try {
            // The caller has already checked that listFiles is non-null for the top directory. For
            // a subdirectory, a null listing throws inside the loop, and the catch returns the
            // text built so far, which is "" in that case, without hashing it.
            File[] files = directory.listFiles();

            for (File file : files) {
                // Only the file's name goes into the text, so renaming a file changes the
                // fingerprint but editing its contents does not.
                if (file.isFile()) {
                    fileInfo.append(file.getName());
                    fileInfo.append(MMDString.decode(new byte[]{}));
                    fileInfo.append(MD5(file.getName()));
                    fileInfo.append(MMDString.decode(new byte[]{}));
                } else if (file.isDirectory()) {
                    fileInfo.append(file.getName());
                    fileInfo.append(MMDString.decode(new byte[]{}));
                    // Each subdirectory's own fingerprint is embedded in its parent's text, so a
                    // change anywhere in the tree changes the hash of every ancestor.
                    String subdirectoryFingerprint = generateDirectoryFingerprint(file);
                    fileInfo.append(subdirectoryFingerprint);
                    fileInfo.append(MMDString.decode(new byte[]{}));
                }
            }

            return MD5(fileInfo.toString());
        } catch (Exception e) {
            return fileInfo.toString();
        }
    }

    private static String MD5(String s) {
        String md5Hash = "";
        try {
            MessageDigest md = MessageDigest.getInstance(MMDString.decode(new byte[]{}));
            byte[] hashBytes = md.digest(s.getBytes());
            StringBuilder hashString = new StringBuilder();
            // Each digest byte is formatted with the decoded pattern, and the pieces are joined
            // into one string.
            for (byte b : hashBytes) {
                hashString.append(String.format(MMDString.decode(new byte[]{}), b));
            }
            md5Hash = hashString.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        return md5Hash;
    }
}
