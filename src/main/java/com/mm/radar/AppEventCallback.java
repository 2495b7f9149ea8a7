/*
 * Logs app foreground and background switches reported through PageCallback, and on going to the
 * background also asks the shared RadarLogManager to upload its logs.
 */
package com.mm.radar;

import com.mm.radar.log.RadarLogManager;
import com.mm.radar.pagepath.PageCallback;
import com.mm.radar.util.RadarDebugger;

public class AppEventCallback implements PageCallback {

    @Override
    public void onAppForeground() {
        RadarDebugger.d("App goto foreground");
    }

    @Override
    public void onAppBackground() {
        RadarDebugger.d("App goto background");
        RadarLogManager.getInstance().upload();
    }
}
