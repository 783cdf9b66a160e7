/*
 * Hosts the player's web interface, the bundled asset page, in a scripted web view and bridges it
 * to native Android. Page script calls the JavaScriptInterface object registered as
 * "AndroidJSInterface" to push track info, play state and volume into this activity, which then
 * asks the music service, when one is attached, to rebuild its notification. Native code calls
 * back into the page by loading javascript: URLs such as remotePlayerPlay. Deep-link URIs are
 * reduced to host plus path and handed to the page, as a query parameter at startup and through
 * navigateExternalParameters later. Notification art is downloaded on a worker thread that the
 * caller joins, trying a larger image first.
 */
package com.tellaza.tellaza_music;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tellaza.tellaza_music.Data.Song;
import com.tellaza.tellaza_music.Service.MusicControls;
import com.tellaza.tellaza_music.Service.MusicService;
import com.google.android.gms.ads.MobileAds;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class MainActivity extends Activity {

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult;
     * showDialog's retry also uses 123, so its result gets the read-storage handling.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 124;

    /**
     * Static handle to the running activity, set by setInstance in onCreate and cleared in
     * onDestroy only while it still points to that instance, so a newer activity's handle survives
     * an older one's teardown.
     */
    public static MainActivity activityInstance = null;
    private ModifiedXWalkView xwalkView;

    protected Boolean currentPlaying = false;

    String notificationTitleDefault = "TUNEWAVE PLAYER";
    String notificationSubTitleDefault = "Create Your Playlist ...";

    /**
     * These start from the defaults above, and the current* fields below start from these.
     */
    String notificationTitle = notificationTitleDefault;	
    String notificationSubTitle = notificationSubTitleDefault;
    Bitmap notificationBitmap = null;
    URL notificationSmallIconUrl = null;

    /**
     * Overwritten by setNewTrackInfo, where an empty string from the page becomes null, so readers
     * must accept null titles and URL.
     */
    public String currentTrackTitle = notificationTitle;
    public String currentSubTitle = notificationSubTitle;
    public URL currentNotificationBitmapURL = null;
    public Bitmap currentNotificationBitmap = null;

    public MusicService musicService = null;

    public class JavaScriptInterface {
        private MainActivity activity;

        public JavaScriptInterface(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Empty or malformed bitmapUrl leaves url null, and empty title or subtitle become null;
         * e.g. ("Song", "", "x") stores "Song", null and null, since "x" has no protocol and
         * throws MalformedURLException. All three fields are written before the service is told to
         * refresh.
         */
        @JavascriptInterface
        public void setNewTrackInfo(String title, String subTitle, String bitmapUrl) {
            URL url = null;
            try {
                if(bitmapUrl.equals("") == false) {
                    url = new URL(bitmapUrl);
                }
            }catch (MalformedURLException e) {
                url = null;
            }
            if(title.equals("") == true) {
                title = null;
            }
            if(subTitle.equals("") == true) {
                subTitle = null;
            }
            MainActivity.this.currentTrackTitle = title;
            MainActivity.this.currentSubTitle = subTitle;

            MainActivity.this.currentNotificationBitmapURL = url;

            if(musicService != null) {
                musicService.newNotification();
            }
        }

        @JavascriptInterface
        public void setStatusPlay(boolean playingStatus) {
            if(playingStatus == true) {
                activity.setPlayingStatus(true);
                MusicControls.playControl(getApplicationContext());
            }else {
                activity.setPlayingStatus(false);
                MusicControls.pauseControl(getApplicationContext());
            }
            if(musicService != null) {
                musicService.newNotification();
            }
        }

        /**
         * Clears only notificationBitmap; the current* track fields keep their values.
         */
        @JavascriptInterface
        public void resetTitleInfo() {
            MainActivity.this.notificationBitmap = null;
        }

        /**
         * The page's value is passed on unchanged and read as a fraction of the maximum music
         * volume.
         */
        @JavascriptInterface
        public void setVolume(float volume) {
            activity.setSystemMusicVolume(volume);
        }
    }

    public static MainActivity getInstance(){
        return activityInstance;
    }

    private void setInstance(){
        activityInstance = this;
    }

    /**
     * Order matters: the layout must be set before findViewById, and the script interface and
     * client are attached before loadUrl so the first page already sees AndroidJSInterface and has
     * its links filtered. The permission check does not block; its answer arrives later.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //When starting activity, external storages accessibility must be granted. Else no cashed data can be loaded.
        //These permissions must go from AndroidManifest to manually by users.
        checkPermissionREAD_EXTERNAL_STORAGE(this);

        String startup_parameters = "";
        Intent rawIntent = getIntent();
        if(rawIntent.getData() != null) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                // this is the full URI called by which this activity has been started
                startup_parameters = uri.getHost() + uri.getPath();
            }
        }
        setContentView(R.layout.activity_main);
        // Initialise the XWalk view then:
        xwalkView = findViewById(R.id.modifiedxwalkview);
        xwalkView.init(MainActivity.this);

        // Create an instance of CookieSyncManager
        CookieSyncManager.createInstance(MainActivity.this);
        // Get an instance of CookieSyncManager and start SyncManager
        CookieSyncManager.getInstance().startSync();
        // Accept cookies
        CookieManager.getInstance().setAcceptCookie(true);
        // Accept cookies (this is for more recent Android versions)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(xwalkView, true);
        }

        WebSettings webSettings = xwalkView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setDomStorageEnabled(true); //Keep this line for localStorage in WebView.


        //set UserAgent
        final String androMoUserAgent = xwalkView.getSettings().getUserAgentString()+" TUNEWAVE_PLAYER/1.7.0  AndroMo";
        xwalkView.getSettings().setUserAgentString(androMoUserAgent);

        //Add Interface for Javascript code which runs in WebView, Interface object is called ‘AndroidJSInterface’.
        final JavaScriptInterface JSInterface = new JavaScriptInterface(MainActivity.this);
        xwalkView.addJavascriptInterface(JSInterface, "AndroidJSInterface");

        //Add WebViewClient. The WebViewClient is mainly used for changing or manipulating URL content. It checks if an URL is acceptable or not.
        // If it is, the page is loaded into WebView, otherwise the Android default view is started by intent with the specified URL.
        final ModifiedWebViewClient modifiedWebViewClient = new ModifiedWebViewClient(MainActivity.this);
        xwalkView.setWebViewClient(modifiedWebViewClient);
        //Keep this line for autoplay
        xwalkView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            xwalkView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // load this app URL:
        String startupURL = "file:///android_asset/index.html";
        if(startup_parameters.isEmpty() == false) {
            startupURL += "?startup_parameters=" + startup_parameters;
        }
        xwalkView.loadUrl(startupURL,null);


        setInstance();
        // Failures starting the service are swallowed so the activity still shows.
        try {
            Intent intent = new Intent(getApplicationContext(), MusicService.class);
            startService(intent);
        }catch (Exception e) {
        }

        //ads
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
    }

    /**
     * Returns true when the permission is held or the API is below M, where grants come at
     * install. Otherwise it starts either the rationale dialog or a direct request and returns
     * false at once; the outcome arrives in onRequestPermissionsResult.
     */
    public boolean checkPermissionREAD_EXTERNAL_STORAGE(final Context context) {
        int currentAPIVersion = android.os.Build.VERSION.SDK_INT;
        if(currentAPIVersion>=android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showDialog("External storage", context, Manifest.permission.READ_EXTERNAL_STORAGE);
                } else {
                    ActivityCompat
                            .requestPermissions(
                                    (Activity) context,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE
                            );
                }
                return false;
            } else {
                return true;
            }

        } else {
            return true;
        }
    }

    /**
     * The message reads msg plus " permission is necessary", e.g. "External storage permission is
     * necessary". Yes requests the given permission under the read-storage code whatever
     * permission is passed; cancelling makes no request.
     */
    public void showDialog(final String msg, final Context context,
                           final String permission) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setCancelable(true);
        alertBuilder.setTitle("Permission necessary");
        alertBuilder.setMessage(msg + " permission is necessary");
        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions((Activity) context,
                        new String[] {permission},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Only the first result is checked; an empty array, as when the request is interrupted, counts
     * as denied and shows the toast. A grant triggers nothing further.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                } else {
                    Toast.makeText(this, "Access denied, unable to load last session data (login, playlists, etc.).", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                } else {
                    Toast.makeText(this, "Access denied, unable to store downloaded music files.", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    // called when the app is opened by a link while it is already running:
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        if(uri!=null) {
            // pass the parameters to the web app
            sendNavigationParameters(uri.getHost() + uri.getPath());
        }
    }

    //sending navigation parameters to xwalkView (via javascript)
    private void sendNavigationParameters(String navigationURL) {
        // escape the parameters so they stay inside the javascript string literal
        String escapedURL = navigationURL.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // With the escaping above, host plus path album/it's becomes
        // navigateExternalParameters('album/it\'s'); the null callback discards the script's
        // return value.
        String javascriptCode = "navigateExternalParameters('"+escapedURL+"');";
        xwalkView.evaluateJavascript(javascriptCode, null);
    }

    /**
     * resumeTimers undoes any pause of the view's script timers, which keeps the page's player
     * code running while the activity is hidden.
     */
    public void onPause() {
        super.onPause();
        // Timers keep running so playback continues in the background
        xwalkView.resumeTimers();
    }

    /**
     * Repeats the resume on stop, with the same effect as in onPause.
     */
    public void onStop() {
        super.onStop();
        xwalkView.resumeTimers();
    }

    /**
     * The service's onDestroy is called directly rather than through stopService; super runs last,
     * after the view and static handle are released.
     */
    @Override
    protected void onDestroy() {
        if (xwalkView != null) {
            xwalkView.destroy();
        }
        if(musicService != null) {
            musicService.onDestroy();
        }
        if(activityInstance == this) {
            activityInstance = null;
        }
        super.onDestroy();
    }

    //Keep this method to avoid exit app when back is pressed, instead force the app to go back if it has history
    @Override
    public void onBackPressed() {
        // Back first walks the web history; only when it is empty does the confirm dialog appear,
        // and Yes runs the default back handling, which leaves the activity.
        if (xwalkView.canGoBack()) {
            xwalkView.goBack();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("Do you really want to quit TUNEWAVE PLAYER?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(which == DialogInterface.BUTTON_POSITIVE)
                                MainActivity.this.superOnBackPressed();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
    }

    /**
     * Lets the dialog's anonymous listener reach Activity's default back handling, since super
     * inside the listener refers to the listener's own superclass.
     */
    public void superOnBackPressed() {
        super.onBackPressed();
    }

    public static void updateUI(Song song, Context context, boolean isPlaying) {
    }

    public void setPlayingStatus(boolean playingStatus) {
        currentPlaying = playingStatus;
    }

    public boolean getPlayingStatus() {
        return currentPlaying;
    }

    /**
     * Each javascript* method runs a global function in the page by loading a javascript: URL; any
     * exception is swallowed, so the caller gets no sign of failure.
     */
    public void javascriptPlayerPlay() {
        try {
            xwalkView.loadUrl("javascript:remotePlayerPlay()", null);
        }catch(Exception e) {
        }
    }

    public void javascriptPlayerPause() {
        try {
            xwalkView.loadUrl("javascript:remotePlayerPause()", null);
        }catch(Exception e) {
        }
    }

    public void javascriptPlayerPrevious() {
        try {
            xwalkView.loadUrl("javascript:remotePlayerPrevious()", null);
        } catch (Exception e) {
        }
    }

    public void javascriptPlayerNext() {
        try {
            xwalkView.loadUrl("javascript:remotePlayerNext()", null);
        } catch (Exception e) {
        }
    }

    public void javascriptUpdateDownloadMusicFile(String trackId) {
        try {
            // The ID is URL-encoded before sitting inside the quotes, so the page receives the
            // encoded form; e.g. "a b'c" arrives as 'a+b%27c'.
            String encodedTrackId = URLEncoder.encode(trackId, "UTF-8");
            String execFunction = "javascript:updateDownloadMusicFileTrackId('" + encodedTrackId + "')";
            xwalkView.loadUrl(execFunction, null);
        } catch (Exception e) {
        }
    }

    /**
     * The fraction is scaled by the stream maximum and truncated, e.g. max 15 and 0.5 give 7, 1.0
     * gives 15. Values outside 0 to 1 are not clamped here, and flag 0 shows no volume UI.
     */
    public void setSystemMusicVolume(float currentVolume) {
        AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int mid = (int)(max * currentVolume);

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, mid, 0);
    }

    public Bitmap getDefaultNotificationIcon() {
        // The cast requires the launcher mipmap to resolve to a bitmap image.
        Drawable drawable = getResources().getDrawable(R.mipmap.ic_launcher);
        return ((BitmapDrawable) drawable).getBitmap();
    }

    /**
     * Downloads and decodes one image on its own thread; the fields are volatile so the joining
     * thread reads the decoded result.
     */
    public class NotificationIcon implements Runnable {
        private volatile URL imageUrl;
        private volatile Bitmap largeIcon;

        public NotificationIcon(URL imageUrl) {
            this.imageUrl = imageUrl;
        }

        /**
         * Any failure, including a null URL, leaves largeIcon null; decodeStream also returns null
         * for data it cannot decode.
         */
        public void run() {
            try {
                InputStream is = imageUrl.openConnection().getInputStream();
                largeIcon = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception e) {
                largeIcon = null;
            }
        }

        public Bitmap getBitmap() {
            try {
                return largeIcon;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * The caller blocks on join until the download ends. With biggerImage true it tries the
     * rewritten URL first and, on a null bitmap or interruption, retries once with the original
     * URL and biggerImage false, so recursion goes one level deep at most. An interruption with
     * biggerImage false returns null.
     */
    public Bitmap getBitmapFromURL(URL imageUrl, boolean biggerImage) {
        NotificationIcon notificationIcon;
        if(biggerImage == true) {
            URL biggerImageUrl = getURLForBiggerImages(imageUrl);
            notificationIcon = new NotificationIcon(biggerImageUrl);
        }else {
            notificationIcon = new NotificationIcon(imageUrl);
        }
        Thread thread = new Thread(notificationIcon);
        thread.start();

        Bitmap iconBitmap = null;
        try {
            thread.join();
            iconBitmap = notificationIcon.getBitmap();
        } catch (InterruptedException e) {
            if(biggerImage == true) {
                return getBitmapFromURL(imageUrl, false);
            }
        }
        if(iconBitmap == null && biggerImage == true) {
            return getBitmapFromURL(imageUrl, false);
        }
        return iconBitmap;
    }

    private URL getURLForBiggerImages(URL smallerImageURL) {
        if(smallerImageURL != null) {
            try {
                // E.g. ".../55x55bb.jpg" becomes ".../200x200bb.jpg" and ".../34s/a.jpg" becomes
                // ".../300x300/a.jpg"; a URL with neither pattern comes back unchanged, so the
                // larger attempt repeats the same download.
                return new URL(smallerImageURL.toString().replaceAll("55x55", "200x200").replaceAll("/34s/", "/300x300/"));
            }catch (MalformedURLException e) {
                return null;
            }
        }else {
            return null;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result is also passed on to the view after the activity's own handling.
        xwalkView.onActivityResult(requestCode, resultCode, intent);
    }
}
