/*
 * Called by BaseSwipBackCustomActivity when a rightward swipe ends.
 */
package com.vellalix.common.base.draglistener;

/**
 * 右滑关闭页面
 */
public interface OnDragFinishListener {
    void onPageFinish();
}
