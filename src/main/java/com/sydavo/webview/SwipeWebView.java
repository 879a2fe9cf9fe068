/*
 * Wraps a WebView in a SwipeRefreshLayout with a mask image over it. While a page loads, the mask
 * and refresh spinner show, and when loading completes they are hidden. A pull reloads the page,
 * or loads failingUrl instead when one is set and clears it. Pull-to-refresh is allowed only when
 * reloadable is true and the view is scrolled to the top; the one-argument constructor leaves
 * mSwipe null, so scroll handling then does nothing.
 */
package com.sydavo.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

public class SwipeWebView extends WebView {
    private static final String TAG = SwipeWebView.class.getSimpleName();
    protected SwipeRefreshLayout mSwipe;
    /**
     * URL to load on the next pull instead of a reload; an empty value means reload the current
     * page.
     */
    public String failingUrl = "";
    private ImageView mMask;
    private SwipeWebView mWebView;
    public boolean reloadable = false;

    public SwipeWebView(Context context) {
        super(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public SwipeWebView(final Context context, ImageView view, SwipeRefreshLayout swipe, boolean reload) {
        super(context);
        reloadable = reload;
        mWebView = this;
        mMask = view;
        // An empty click listener makes the mask clickable, so it takes taps while it covers the
        // page.
        mMask.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mSwipe = swipe;
        mSwipe.setColorSchemeColors(Color.parseColor("#d1242a"), Color.parseColor("#000000"));
        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mMask.setVisibility(VISIBLE);
                if (mWebView != null) {
                    if (failingUrl.isEmpty()) {
                        mWebView.reload();
                    } else {
                        String temp = failingUrl;
                        // Cleared before loading, so the next pull reloads normally unless the
                        // field is set again.
                        failingUrl = "";
                        mWebView.loadUrl(temp);
                    }
                }
            }
        });

        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                Log.e(TAG, "onProgressChanged: " + newProgress);
                // At 100 the load is done: the spinner stops, the mask hides, and swiping is
                // re-enabled only if reloadable is true.
                if (newProgress == 100) {
                    mSwipe.setRefreshing(false);
                    mSwipe.setEnabled(reloadable);
                    mMask.setVisibility(GONE);

                } else if (!mSwipe.isRefreshing()) {
                    // Mask and spinner are turned on once per load, only when the spinner is not
                    // already showing.
                    mMask.setVisibility(VISIBLE);
                    mSwipe.setRefreshing(true);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onRequestFocus(WebView view) {
                super.onRequestFocus(view);
            }
        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (mSwipe == null) {
            return;
        }

        if (getScrollY() == 0) {
            mSwipe.setEnabled(reloadable);
        } else {
            mSwipe.setEnabled(false);
        }
    }

}
