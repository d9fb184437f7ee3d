/*
 * A WebView for the game pages: setProgressIndicators hands it a loading view and a progress bar,
 * and loadUrlWithCustomClient installs clients that drive them and then loads the page. The calls
 * must come in that order, because both callbacks use the stored views. Each load replaces the
 * clients set by the previous one.
 */
package com.solmevo.lechuza;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * A web view with JavaScript on, which keeps navigation inside itself and shows a loading screen
 * while a page loads.
 */
public class LechuWebView extends WebView {

    View loadingScreen;
    ProgressBar progressBar;

    public LechuWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    public void setProgressIndicators(View loadingScreen, ProgressBar progressBar) {
        this.loadingScreen = loadingScreen;
        this.progressBar = progressBar;
    }

    public void loadUrlWithCustomClient(String url, LechuActivity activity) {
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false makes this view load every link itself instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The loading screen stays up from page start until onPageFinished hides it.
                loadingScreen.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingScreen.setVisibility(View.GONE);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // WebChromeClient reports progress from 0 to 100, which the bar shows as it is.
                progressBar.setProgress(newProgress);
            }
        });
        loadUrl(url);
    }
}
