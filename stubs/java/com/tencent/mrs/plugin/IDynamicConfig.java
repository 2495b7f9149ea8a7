/*
 * Stand-in for Tencent Matrix (APM library), which cannot be had here: the served 0.6.0 lacks the
 * members the code calls and Matrix works through native hooks. Only the members the code calls.
 */
package com.tencent.mrs.plugin;

/**
 * Values the plugins look up at run time by key, with the caller's default.
 */
public interface IDynamicConfig {

    enum ExptEnum {
        clicfg_matrix_io_file_io_main_thread_enable,
        clicfg_matrix_io_repeated_read_enable,
        clicfg_matrix_io_small_buffer_enable,
    }

    String get(String key, String defStr);

    int get(String key, int defInt);

    long get(String key, long defLong);

    boolean get(String key, boolean defBool);

    float get(String key, float defFloat);
}
