/*
 * Passes the MContext context and the supplied IGetter to DeviceOAID.getOAID.
 */
package com.talvetra.obvavio.device;

import com.talvetra.obvavio.device.oaid.DeviceOAID;
import com.talvetra.obvavio.device.oaid.IGetter;
import com.talvetra.obvavio.tools.MContext;

public class OAIDHelper {
    public static void getOAID(IGetter getter){
        DeviceOAID.getOAID(MContext.getContext(), getter);
    }
}
