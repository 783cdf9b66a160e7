/*
 * Lets the page's file inputs open a picker. init installs a chrome client that keeps the page's
 * callback and starts the picker intent from the given activity. onActivityResult later answers
 * that callback once, with the chosen Uri or with null. init must run before the page shows a file
 * input, and the activity's results must reach onActivityResult, or the callback is never
 * answered.
 */
package com.tellaza.tellaza_music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The WebView that shows the player page. It opens a picker for the page's file inputs and hands the
 * chosen file back to the page.
 */
public class ModifiedXWalkView extends WebView {
    private static final int FILE_CHOOSER_REQUEST = 1;

    private MainActivity mainActivity;
    private ValueCallback<Uri[]> filePathCallback;

    public ModifiedXWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(MainActivity activity) {
        mainActivity = activity;
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                filePathCallback = callback;
                mainActivity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                return true;
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results of other requests are ignored, and so is a second result after the callback has
        // been answered.
        if (requestCode != FILE_CHOOSER_REQUEST || filePathCallback == null) {
            return;
        }
        // A cancel, or a result without data, sends null, which tells the page that nothing was
        // picked.
        Uri uri = (resultCode == Activity.RESULT_OK && intent != null) ? intent.getData() : null;
        filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
        filePathCallback = null;
    }
}
