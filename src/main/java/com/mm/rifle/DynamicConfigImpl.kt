/*
 * Supplies fixed configuration to the Matrix plugins: every lookup returns the caller's default,
 * except three IO checks that are forced off.
 */
package com.mm.rifle

import com.tencent.mrs.plugin.IDynamicConfig

object DynamicConfigImpl : IDynamicConfig {
    override fun get(key: String, defStr: String): String {
        return defStr
    }

    override fun get(key: String, defInt: Int): Int {
        return defInt
    }

    override fun get(key: String, defLong: Long): Long {
        return defLong
    }

    override fun get(key: String, defBool: Boolean): Boolean {
        // Keys are matched by enum constant name, so any other Boolean key, including other IO
        // experiments, keeps its default.
        return if (key == IDynamicConfig.ExptEnum.clicfg_matrix_io_file_io_main_thread_enable.name
            || key == IDynamicConfig.ExptEnum.clicfg_matrix_io_repeated_read_enable.name
            || key == IDynamicConfig.ExptEnum.clicfg_matrix_io_small_buffer_enable.name
        ) {
            false
        } else defBool
    }

    override fun get(key: String, defFloat: Float): Float {
        return defFloat
    }

}
