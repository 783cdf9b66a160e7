/*
 * Drives MainActivity under Robolectric through Launch and checks what Android would observe. It
 * covers the page load and its WebView settings, the storage request with its rationale dialog and
 * refusal toasts, and links both at start and while running. It also covers the bridge's effect on
 * the notification, audio focus and volume, back handling, the file-picker round trip, and cleanup
 * on destroy. The service exists only when a test calls Launch.startedService, which mirrors
 * Android creating the service the app asked for.
 */
package com.tellaza.tellaza_music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.tellaza.tellaza_music.Service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The storage read permission that the activity asks for at launch; most tests compare the
     * last requested permission with it.
     */
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    @Test
    public void launcherStartLoadsThePageAsksForStorageAndPostsTheNotification() {
        MainActivity activity = Launch.fromLauncher();
        ShadowWebView page = Launch.page(activity);

        // Started from the launcher, the page loads from the app's assets with no parameters.
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        WebSettings settings = ((ModifiedXWalkView) activity.findViewById(R.id.modifiedxwalkview)).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        // The default user agent is kept and the player's tag is appended, so only the ending is
        // checked.
        assertTrue(settings.getUserAgentString().endsWith(" TUNEWAVE_PLAYER/1.7.0  AndroMo"));
        // Media may play without a touch on the page.
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertNotNull(page.getJavascriptInterface("AndroidJSInterface"));
        assertTrue(page.getWebViewClient() instanceof ModifiedWebViewClient);
        // READ is requested on its own, right at launch.
        assertArrayEquals(new String[]{READ}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Android creating the service is simulated here; the service's onCreate then registers it
        // as activity.musicService.
        MusicService service = Launch.startedService();
        assertEquals(service, activity.musicService);
        // With no track set yet, the notification shows the default title.
        assertEquals("TUNEWAVE PLAYER", Launch.notification(service).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void rationaleDialogComesBeforeTheStorageRequest() {
        // Makes Android report that a rationale should be shown, so the activity shows its dialog
        // before requesting.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        MainActivity activity = Launch.fromLauncher();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("External storage permission is necessary", shadowOf(dialog).getMessage());
        // Nothing is requested while the dialog is open.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click listener runs from a message on the main looper, so the looper is
        // idled before the request is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{READ}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void linkStartsWithItsParametersAndALinkWhileRunningReachesThePageEscaped() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tunewave://album/42"))).setup();
        ShadowWebView page = Launch.page(controller.get());
        // The link's host and path, album/42, reach the page as startup_parameters on the first
        // load.
        assertEquals("file:///android_asset/index.html?startup_parameters=album/42", page.getLastLoadedUrl());

        // A second link goes to the running activity. %5C decodes to a backslash, so the
        // parameters are artist/it's\me.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tunewave://artist/it's%5Cme")));
        // The page gets a JavaScript call instead of a reload. The quote is escaped as \' and the
        // backslash is doubled, so the string literal stays intact.
        assertEquals("navigateExternalParameters('artist/it\\'s\\\\me');", page.getLastEvaluatedJavascript());
    }

    @Test
    public void refusedPermissionsShowTheirToasts() {
        MainActivity activity = Launch.fromLauncher();
        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
                new String[]{READ}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A grant shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        // A refused read and a refused write each show their own message.
        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
                new String[]{READ}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Access denied, unable to load last session data (login, playlists, etc.).", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Access denied, unable to store downloaded music files.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageSetsTrackInfoPlayStatusAndVolume() {
        MainActivity activity = Launch.fromLauncher();
        MusicService service = Launch.startedService();
        MainActivity.JavaScriptInterface bridge = Launch.bridge(activity);
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager audio = shadowOf(audioManager);

        // With an empty artist and cover, the notification has no text line and no cover URL is
        // stored, so the service falls back to the default icon.
        bridge.setNewTrackInfo("Song", "", "");
        Notification notification = Launch.notification(service);
        assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertNull(activity.currentNotificationBitmapURL);

        bridge.setStatusPlay(true);
        // Playing requests music focus with AUDIOFOCUS_GAIN and turns the middle button,
        // actions[1], into Pause.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
        assertEquals("Pause", Launch.notification(service).actions[1].title);
        bridge.setStatusPlay(false);
        // Pausing gives the focus back, and the middle button shows Play again.
        assertNotNull(audio.getLastAbandonedAudioFocusListener());
        assertEquals("Play", Launch.notification(service).actions[1].title);

        bridge.setVolume(0.5f);
        // The page's 0.5 becomes half the stream maximum in whole steps, so a maximum of 15 would
        // give 7.
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2,
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void backGoesBackInThePageElseAsksBeforeQuitting() {
        MainActivity activity = Launch.fromLauncher();
        ShadowWebView page = Launch.page(activity);
        // When the page has history, back steps back within it.
        page.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());

        page.setCanGoBack(false);
        // With no history, back asks before quitting, and the activity stays open until the user
        // answers.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to quit TUNEWAVE PLAYER?", shadowOf(dialog).getMessage());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted click so that finish takes effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileInputOpensAPickerAndTheChosenFileGoesBackToThePageOnce() {
        MainActivity activity = Launch.fromLauncher();
        ShadowWebView page = Launch.page(activity);
        // There is room for three answers, so an unexpected third call is still recorded; calls
        // counts every answer.
        final Uri[][] received = new Uri[3][];
        final int[] calls = {0};
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
                received[calls[0]++] = value;
            }
        };
        Uri file = Uri.parse("content://media/external/file/7");

        // The chrome client ignores its WebView argument, so null is enough here.
        page.getWebChromeClient().onShowFileChooser(null, callback, new Picker());
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // A cancelled picker answers the page once, with null.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, calls[0]);
        assertNull(received[0]);

        page.getWebChromeClient().onShowFileChooser(null, callback, new Picker());
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // The first delivery answers with the chosen Uri. The repeated delivery right after it
        // must be ignored, because the callback was cleared after the first.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        activity.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(2, calls[0]);
        assertArrayEquals(new Uri[]{file}, received[1]);
    }

    @Test
    public void closingTheAppDestroysThePageAndRemovesTheNotification() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MusicService service = Launch.startedService();
        ShadowWebView page = Launch.page(controller.get());

        // The full teardown destroys the WebView, ends the service's foreground state with its
        // notification removed, and leaves musicService null.
        controller.pause().stop().destroy();
        assertTrue(page.wasDestroyCalled());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertNull(controller.get().musicService);
    }

    /** What the WebView hands over for a file input. */
    private static class Picker extends WebChromeClient.FileChooserParams {
        public int getMode() {
            return MODE_OPEN;
        }

        public String[] getAcceptTypes() {
            return new String[]{"audio/*"};
        }

        public boolean isCaptureEnabled() {
            return false;
        }

        public CharSequence getTitle() {
            return null;
        }

        public String getFilenameHint() {
            return null;
        }

        /**
         * ModifiedXWalkView launches exactly this intent, which the test reads back as
         * ACTION_GET_CONTENT.
         */
        public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*");
        }
    }
}
