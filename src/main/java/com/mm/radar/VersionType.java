package com.mm.radar;

/**
 * Build flavour of the host app: picks the default strategy and the server's versionType flag.
 */
public enum VersionType {
    Release,
    Beta,
    Debug
}
