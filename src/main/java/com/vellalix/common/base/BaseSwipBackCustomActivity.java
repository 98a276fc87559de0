/*
 * A base activity that watches raw touches for a rightward swipe. The x position at ACTION_DOWN is
 * compared with the x position at ACTION_UP. Tracking starts only after setContentView(int,
 * listener). Every event is still passed on to normal dispatch.
 */
package com.vellalix.common.base;

import android.os.Bundle;
import android.view.MotionEvent;

import com.vellalix.common.base.draglistener.OnDragFinishListener;

/**
 * 右滑超过屏宽三分之一时回调onPageFinish()
 */
public abstract class BaseSwipBackCustomActivity extends BaseActivity {
    private OnDragFinishListener dragFinishListener;
    private float downX;

    /**
     * Left empty so subclasses do not have to implement it.
     */
    @Override
    protected void onSubCreate(Bundle savedInstanceState) {
    }

    public void setContentView(int layoutResID, OnDragFinishListener listener) {
        setContentView(layoutResID);
        dragFinishListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (dragFinishListener != null) {
            // The swipe must exceed a third of the screen width; on a 1080 px wide screen, that is
            // more than 360 px.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                downX = ev.getRawX();
            } else if (ev.getAction() == MotionEvent.ACTION_UP
                    && ev.getRawX() - downX > getResources().getDisplayMetrics().widthPixels / 3f) {
                dragFinishListener.onPageFinish();
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
