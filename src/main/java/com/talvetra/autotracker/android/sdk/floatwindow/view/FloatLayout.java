/*
 * An overlay view whose window moves with the finger. A drag repositions the window, while a short
 * tap ends visualized tracking: it stops VisualizedAutoTrackService, asks FloatActionController to
 * stop the service and unregisters FloatMonitor. setParams must be called before the first drag,
 * because moves write into that parameter object.
 */
package com.talvetra.autotracker.android.sdk.floatwindow.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.talvetra.autotracker.android.sdk.R;
import com.talvetra.autotracker.android.sdk.floatwindow.FloatActionController;
import com.talvetra.autotracker.android.sdk.floatwindow.FloatMonitor;
import com.talvetra.autotracker.android.sdk.visual.VisualizedAutoTrackService;

public class FloatLayout extends FrameLayout {

    private final WindowManager mWindowManager;
    private float mTouchStartX;
    private float mTouchStartY;
    private long startTime;
    private long endTime;
    private boolean isClick;

    private WindowManager.LayoutParams mWmParams;
    private Context mContext;

    public FloatLayout(Context context) {
        this(context, null);
        // Only this constructor sets mContext, which the tap handler passes on when stopping the
        // service.
        mContext = context;
    }

    public FloatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.mat_analytics_floatlayout, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int mx = (int) event.getRawX();
        int my = (int) event.getRawY();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                //记录触屏的System时间
                startTime = System.currentTimeMillis();
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                // 防止误触
                if (Math.abs(mTouchStartX - x) > 3 || Math.abs(mTouchStartY - y) > 3) {
                    // Raw screen position minus the in-view touch offset keeps the grabbed point
                    // under the finger: touching at (20, 10) in the view with the finger at (300,
                    // 500) places the window at (280, 490).
                    mWmParams.x = (int) (mx-mTouchStartX);
                    mWmParams.y = (int) (my-mTouchStartY);
                    mWindowManager.updateViewLayout(this, mWmParams);
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                endTime = System.currentTimeMillis();
                // Only the press duration decides a tap: down at 1000 ms and up at 1080 ms gives
                // 80, which counts as a click, while 150 would not.
                if ((endTime - startTime) > 100) {
                    isClick = false;
                } else {
                    isClick = true;
                }
                if (isClick) {
                    VisualizedAutoTrackService.getInstance().stop(true);
                    FloatActionController.getInstance().stopMonkServer(mContext);
                    FloatMonitor.get().unRegister();
                }
                break;
            default:
                break;
        }
        return true;
    }

    public void setParams(WindowManager.LayoutParams wmParams) {
        mWmParams = wmParams;
    }

}
