package com.mm.rifle;

import com.mm.radar.ILog;

/**
 * Logger an app plugs in with Rifle.setLogger; the same sink radar's ILog describes.
 */
public interface ICrashLog extends ILog {
}
