package com.tellaza.tellaza_music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.webkit.WebSettings;

import com.tellaza.tellaza_music.Service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartLoadsThePageAsksForStorageAndPostsTheNotification() {
        MainActivity activity = Launch.fromLauncher();
        ShadowWebView page = Launch.page(activity);

        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        WebSettings settings = ((ModifiedXWalkView) activity.findViewById(R.id.modifiedxwalkview)).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getUserAgentString().endsWith(" TUNEWAVE_PLAYER/1.7.0  AndroMo"));
        assertEquals(false, settings.getMediaPlaybackRequiresUserGesture());
        assertNotNull(page.getJavascriptInterface("AndroidJSInterface"));
        assertTrue(page.getWebViewClient() instanceof ModifiedWebViewClient);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        MusicService service = Launch.startedService();
        assertEquals(service, activity.musicService);
        assertEquals("TUNEWAVE PLAYER", Launch.notification(service).extras.getString(Notification.EXTRA_TITLE));
    }
}
