package com.mm.rifle;

/**
 * Loads a native library in the app's own way; without one, System.loadLibrary is used.
 */
public interface LibraryLoader {
    void loadLibrary(String libName);
}
