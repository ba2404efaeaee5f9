/*
 * A WebView that reports each scroll change to one listener, first with the new vertical offset
 * and then with the direction. The direction compares only t with oldt. A horizontal-only change
 * still reports scrollHeight but no direction.
 */
package com.dorronex.xblsdkapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 可监听滚动的 WebView：报告滚动高度与上下方向
 */
public class ListenScrollWebview extends WebView {

    public interface OnScrollListener {
        /** 内容向上滚(手指上滑，scrollY 变大) */
        void onScrollUp();

        /** 内容向下滚(scrollY 变小) */
        void onScrollDown();

        /** 当前纵向滚动距离(px) */
        void scrollHeight(int h);
    }

    private OnScrollListener listener;

    public ListenScrollWebview(Context context) {
        super(context);
    }

    public ListenScrollWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListenScrollWebview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only one listener is held; setting another replaces it, and null stops the callbacks.
     */
    public void setListener(OnScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The super call runs first, so the WebView's own scroll handling happens whatever the
        // listener does.
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener == null) {
            return;
        }
        listener.scrollHeight(t);
        // Scrolling from 100 to 250 reports scrollHeight(250) and then onScrollUp. Equal offsets
        // report no direction.
        if (t > oldt) {
            listener.onScrollUp();
        } else if (t < oldt) {
            listener.onScrollDown();
        }
    }
}
