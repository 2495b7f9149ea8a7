package com.obvavio.mmuid.toolutils;

/**
 * The device-data SDK's logger.
 */
public class MLog extends com.talvetra.utils.tools.MLog {
}
