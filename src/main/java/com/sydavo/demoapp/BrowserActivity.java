/*
 * Shows one web address, passed in the "url" extra, in a SwipeWebView, and follows every link in
 * that same view. The back key steps back through the view's history and finishes the screen once
 * none is left; the home and back buttons finish it at once. Each exit sets a result with a
 * "goHome" flag that tells the calling screen whether to return to its start page.
 */
package com.sydavo.demoapp;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sydavo.webview.SwipeWebView;

public class BrowserActivity extends AppCompatActivity {
    private static final String TAG = BrowserActivity.class.getSimpleName();

    /**
     * Holds the address this screen last opened. It is static, so every instance shares it.
     */
    public static String FIRST_PAGE = null;

    SwipeRefreshLayout mSwipe = null;

    FrameLayout mFrame = null;

    WebView mWebView = null;

    ImageView mMask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        mMask = (ImageView) findViewById(R.id.mask);

        mSwipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        mWebView = new SwipeWebView(getApplicationContext(), mMask, mSwipe, false);
        mFrame = (FrameLayout) findViewById(R.id.frame);
        // Index 0 places the web view below any children the frame already has.
        mFrame.addView(mWebView, 0);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(view, url);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(view, request.getUrl().toString());
            }

            // Loads every address in this same view and returns true, so the WebView does not also
            // handle the navigation itself.
            private boolean handleUri(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        FIRST_PAGE = getIntent().getExtras().getString("url");
        Log.e(TAG, FIRST_PAGE);
        mWebView.loadUrl(FIRST_PAGE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    // With no history left, the back key closes the screen the same way the back
                    // button does, asking the caller not to go home.
                    onNavClicked(false);
                }
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    public void onHomeClicked(View v) {
        onNavClicked(true);
    }

    public void onBackClicked(View v) {
        onNavClicked(false);
    }

    /**
     * Uses result code 1 with the goHome extra; MainActivity reads this extra when request code 1
     * returns.
     */
    void onNavClicked(boolean goHome) {
        Intent i = new Intent();
        i.putExtra("goHome", goHome);
        setResult(1, i);
        finish();
    }
}
