/*
 * Checks the two decisions of the WebView client. The first is which URLs stay in the WebView and
 * which are handed to another app. The second is which loaded resources make the activity ask for
 * camera and storage. Every test uses a freshly launched activity, because JUnit makes a new
 * instance of the class for each test.
 */
package com.tellaza.tellaza_music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModifiedWebViewClientTest {
    private final MainActivity activity = Launch.fromLauncher();
    private final WebViewClient client = Launch.page(activity).getWebViewClient();

    @Test
    public void ownPagesStayOtherAndShareLinksOpenInAnotherApp() {
        // false means the WebView loads the URL itself; a page on the app's own host starts
        // nothing.
        assertFalse(client.shouldOverrideUrlLoading(null, "https://player.tunewave.example/album/42"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // true means the client took the URL over: a foreign page opens in another app through
        // ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(null, "https://news.example/story"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://news.example/story", opened.getDataString());

        // The share: prefix is cut off and the rest is opened in another app, even when it points
        // at the app's own host.
        assertTrue(client.shouldOverrideUrlLoading(null, "share:https://player.tunewave.example/album/42"));
        assertEquals("https://player.tunewave.example/album/42", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLinkThatNoAppCanOpenShowsAToast() {
        // With activity checking on, an intent that no installed app resolves cannot start, and
        // the client shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(null, "share:whatsapp://send?text=hi"));
        assertEquals("No matching app found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyAssetPagesAndTheTunewaveHostsStayInTheApp() {
        // Asset pages with a query, the app's domain itself and its subdomains all stay; scheme
        // and host are compared case-insensitively.
        String[] stay = {"file:///android_asset/index.html?startup_parameters=a/b", "https://tunewave.example/",
                "HTTP://Player-Beta.TuneWave.example/x"};
        // These all leave: a path that climbs out of the asset folder, other files, hosts that
        // only end in or contain the domain, other schemes, intent: URLs and relative paths.
        String[] leave = {"file:///android_asset/../databases/x", "file:///sdcard/Music/a.m4a",
                "https://tunewave.example.evil.example/", "https://eviltunewave.example/", "ftp://tunewave.example/a",
                "intent:#Intent;end", "/relative/path"};
        for (String url : stay) {
            assertFalse(url, client.shouldOverrideUrlLoading(null, url));
        }
        for (String url : leave) {
            assertTrue(url, client.shouldOverrideUrlLoading(null, url));
        }
    }

    @Test
    public void appCreatorPagesWithAnAppidAskForCameraAndStorage() {
        // An app_creator page on the app's host with an appid asks for the camera and for writing
        // to storage.
        client.onLoadResource(null, "https://player.tunewave.example/app_creator/edit?appid=7");
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void overviewPagesOtherHostsAndPagesWithoutAppidAskForNothing() {
        // An overview page, an uploaded file, a query that only mentions app_creator, a foreign
        // host and a page without appid each request nothing, so the last request stays the READ
        // from launch.
        String[] urls = {"https://player.tunewave.example/app_creator/costs",
                "https://player.tunewave.example/app_creator/uploads/a.png?appid=7",
                "https://player.tunewave.example/index.php?start&dir=app_creator&appid=7",
                "https://news.example/app_creator/edit?appid=7",
                "https://player-dev.tunewave.example/app_creator/edit"};
        for (String url : urls) {
            client.onLoadResource(null, url);
            assertArrayEquals(url, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        }
    }
}
