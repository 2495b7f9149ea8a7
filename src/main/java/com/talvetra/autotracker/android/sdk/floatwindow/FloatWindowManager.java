/*
 * Manages one floating overlay view through static state shared by every caller. createFloatWindow
 * must run first: it builds the window parameters, creates the FloatLayout, gives it the same
 * parameter object and adds it. hide, show and removeFloatWindowManager do nothing until both the
 * layout and the cached WindowManager exist. mHasShown records whether the view is currently
 * added, so hide and show do not add or remove it twice.
 */
package com.talvetra.autotracker.android.sdk.floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import com.talvetra.autotracker.android.sdk.floatwindow.view.FloatLayout;

public class FloatWindowManager {


    static WindowManager windowManager;

    private static FloatLayout mFloatLayout;

    private static WindowManager mWindowManager;

    private static WindowManager.LayoutParams wmParams;

    private static boolean mHasShown;


    public static void createFloatWindow(Context context) {
        wmParams = new WindowManager.LayoutParams();
        windowManager = getWindowManager(context);
        mFloatLayout = new FloatLayout(context);
        // From API 26 overlays must use TYPE_APPLICATION_OVERLAY; older releases use the system
        // alert type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Offsets x and y then count from the top start corner, which matches how FloatLayout sets
        // them while dragging.
        wmParams.gravity = Gravity.START | Gravity.TOP;
        // FloatLayout keeps this same object, so a dragged position survives hide and a later
        // show.
        mFloatLayout.setParams(wmParams);
        windowManager.addView(mFloatLayout, wmParams);
        mHasShown = true;


    }

    public static void removeFloatWindowManager() {
        if (mFloatLayout != null && FloatWindowManager.mWindowManager != null) {
            boolean attachedToWindow = mFloatLayout.isAttachedToWindow();
            if (mHasShown && attachedToWindow) {
                FloatWindowManager.mWindowManager.removeView(mFloatLayout);
            }
        }
    }


    private static WindowManager getWindowManager(Context context) {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    public static void hide() {
        if (mFloatLayout!=null&&mWindowManager!=null){
            if (mHasShown) {
                mWindowManager.removeViewImmediate(mFloatLayout);
            }
            mHasShown = false;
        }

    }

    public static void show() {
        if (mFloatLayout!=null&&mWindowManager!=null){
            if (!mHasShown) {
                mWindowManager.addView(mFloatLayout, wmParams);
            }
            mHasShown = true;
        }

    }

}
