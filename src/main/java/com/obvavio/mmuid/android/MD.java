/*
 * Returns Utils.getDeviceMmuid for a context and scene id, logging any Exception and returning
 * null instead of letting it propagate.
 */
package com.obvavio.mmuid.android;

import android.content.Context;

import com.obvavio.mmuid.device.Utils;
import com.obvavio.mmuid.toolutils.MLog;

public class MD {

    public static String getMmuid(Context context, String sceneId){

        try{
            return Utils.getDeviceMmuid(context,sceneId);
        }catch (Exception e){
            MLog.printStackTrace(e);
            return null;
        }

    }

}
