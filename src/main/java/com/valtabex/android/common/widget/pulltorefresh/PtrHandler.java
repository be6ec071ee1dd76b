/*
 * Callback contract a pull-to-refresh frame calls, passing itself, when a refresh starts.
 */
package com.valtabex.android.common.widget.pulltorefresh;

/**
 * 下拉刷新回调
 */
public interface PtrHandler {
    void onRefreshBegin(PtrFrameLayout frame);
}
