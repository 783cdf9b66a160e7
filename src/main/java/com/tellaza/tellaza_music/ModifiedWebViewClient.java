/*
 * Decides which navigations the web view may load in place and routes the rest elsewhere. Both
 * shouldOverrideUrlLoading overloads funnel into overrideUrlLoading: asset pages and the accepted
 * host stay in the view, "share:" URLs are stripped and opened by another app, "mfd:" URLs request
 * write storage and pass their remainder to rewarded-video mediation, and anything else opens
 * externally. onLoadResource separately asks for camera and storage on certain app-creator pages.
 * hasPermissions is the shared grant check.
 */
package com.tellaza.tellaza_music;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.tellaza.tellaza_music.advertising.RewardedVideoAdMediation;

public class ModifiedWebViewClient extends WebViewClient {

    private MainActivity mainActivity;
    /**
     * Holds the payload of the most recent mfd: URL.
     */
    private String m_sDownloadJSON = "";

    private RewardedVideoAdMediation adMediation;

    public ModifiedWebViewClient(MainActivity inputActivity) {
        mainActivity = inputActivity;

        adMediation = new RewardedVideoAdMediation(mainActivity);
    }

    // HTTP errors are ignored
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    }

    // SSL errors are neither proceeded nor cancelled here
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Delegates unchanged, so every request loads normally.
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The older string overload and the newer request overload share one path, so behaviour is
        // the same across API levels.
        return overrideUrlLoading(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return overrideUrlLoading(request.getUrl().toString());
    }

    private boolean overrideUrlLoading(String url) {
        boolean acceptUrl = isUrlAcceptable(url);
        boolean loadApp = false;

        if(url.startsWith("share:") == true) {
            url = url.replaceFirst("share:", "");
            acceptUrl= false;
        }else if(url.startsWith("mfd:")) {
            url = url.replaceFirst("mfd:", "");
            acceptUrl= false;
            loadApp = true;
        }

        if (acceptUrl == false && loadApp == false) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mainActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mainActivity, "No matching app found!", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(mainActivity, "Unable to share link!", Toast.LENGTH_LONG).show();
            }
        }else if(loadApp == true) {
            String[] PERMISSIONS = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            // The request is asynchronous: the rewarded video is shown at once, without waiting
            // for the user's answer.
            if (!hasPermissions(mainActivity, PERMISSIONS)) {
                ActivityCompat.requestPermissions(mainActivity, PERMISSIONS, MainActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }

            m_sDownloadJSON = url;
            adMediation.showRewardedVideo(url);
        }

        return !acceptUrl;
    }

    private boolean isUrlAcceptable(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        scheme = scheme.toLowerCase();

        if (scheme.equals("file")) {
            String path = uri.getPath();
            return path != null && path.startsWith("/android_asset/") && path.contains("..") == false;
        }

        if (scheme.equals("http") || scheme.equals("https")) {
            String host = uri.getHost();
            if (host == null) {
                return false;
            }
            host = host.toLowerCase();
            return host.equals("tunewave.example") || host.endsWith(".tunewave.example");
        }
        return false;
    }

    // Requests camera and storage permissions when app creator pages are loaded
    @Override
    public void onLoadResource(final WebView view, final String url) {

        // Runs on every matching resource load, but once both permissions are granted
        // hasPermissions stops repeat prompts. Request code 1 has no case in MainActivity and
        // falls to the default handling.
        if(url.contains("app_creator") && url.endsWith("app_creator") == false && url.endsWith("app_creator/") == false &&
                url.endsWith("app_creator/demo_apps") == false && url.endsWith("app_creator/how_it_works") == false &&
                url.endsWith("app_creator/costs") == false && url.contains("/img/") == false &&
                url.contains("app_creator/ads") == false && url.contains("app_creator/uploads") == false && url.contains("start&dir=app_creator") == false) {
            if (url.startsWith("https://player.tunewave.example") || url.startsWith("http://player.tunewave.example") ||
                    url.startsWith("http://player-dev.tunewave.example") || url.startsWith("https://player-dev.tunewave.example") ||
                    url.startsWith("http://player-beta.tunewave.example") || url.startsWith("https://player-beta.tunewave.example")) {
                if (url.contains("appid")) {
                    String[] PERMISSIONS = {
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };

                    if (!hasPermissions(mainActivity, PERMISSIONS)) {
                        ActivityCompat.requestPermissions(mainActivity, PERMISSIONS, 1);
                    }
                }
            }
        }

        super.onLoadResource(view, url);
    }

    /**
     * All listed permissions must be granted; a null context, a null array or an empty array all
     * give true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
