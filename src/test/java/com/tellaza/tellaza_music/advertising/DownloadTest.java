/*
 * Tests the app's song download path under Robolectric. A page link starting with "mfd:" carries
 * URL-encoded song JSON to the activity's WebViewClient. The client either plays a rewarded ad
 * first or starts a DownloadFiles thread, which enqueues a DownloadManager request. The app
 * enqueues on its own thread, so request polls the shadow download manager from the test thread.
 * finish then uses complete to write a file of the given size, sets the shadow status, and waits
 * for the app's toast.
 */
package com.tellaza.tellaza_music.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.tellaza.tellaza_music.Launch;
import com.tellaza.tellaza_music.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Shared song with file id "f1" and no exclusion, so it takes the ordinary ad-gated path.
     */
    private static final String SONG = song("Artist", "Title", "f1", "");

    /**
     * JUnit builds a new instance per test, so each test gets its own activity. page and client
     * must stay after activity because they are read from it.
     */
    private final MainActivity activity = Launch.fromLauncher();
    private final ShadowWebView page = Launch.page(activity);
    private final WebViewClient client = page.getWebViewClient();
    private final ShadowDownloadManager downloads =
            shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));

    @Test
    public void aNewDownloadPlaysTheLoadedAdFirstAndResumesThePlayer() throws Exception {
        activity.setPlayingStatus(true);
        assertTrue(client.shouldOverrideUrlLoading(null, "mfd:" + SONG));
        assertEquals("Download starts after advertising.", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:remotePlayerPlay()", page.getLastLoadedUrl());
        // Request ids start at 0. Failing this first request makes the app report failure, which
        // the helper waits for.
        finish(request(0), DownloadManager.STATUS_FAILED, 0, "Download failed.");
    }

    @Test
    public void adGateResumesOnlyWhatPlayedAndStartsAtOnceWithoutALoadedAdOrForAnUpdate() throws Exception {
        client.shouldOverrideUrlLoading(null, "mfd:" + SONG);
        assertEquals("javascript:remotePlayerPause()", page.getLastLoadedUrl());
        finish(request(0), DownloadManager.STATUS_FAILED, 0, "Download failed.");

        ShadowToast.reset();
        // A fresh mediation instance has no ad loaded yet, so the download starts at once with
        // "Download started."
        new RewardedVideoAdMediation(activity).showRewardedVideo(song("Artist", "Title", "f2", ""));
        finish(request(1), DownloadManager.STATUS_FAILED, 0, "Download failed.");
        assertTrue(ShadowToast.showedToast("Download started."));
        assertFalse(ShadowToast.showedToast("Download starts after advertising."));

        ShadowToast.reset();
        // A non-empty exclusion, here "old", starts the download with neither toast.
        client.shouldOverrideUrlLoading(null, "mfd:" + song("Artist", "Title", "f3", "old"));
        finish(request(2), DownloadManager.STATUS_FAILED, 0, "Download failed.");
        assertFalse(ShadowToast.showedToast("Download started."));
        assertFalse(ShadowToast.showedToast("Download starts after advertising."));

        // For a finishing activity the stub RewardedAd fails to show, and the download is expected
        // to start directly.
        activity.finish();
        client.shouldOverrideUrlLoading(null, "mfd:" + song("Artist", "Title", "f4", ""));
        finish(request(3), DownloadManager.STATUS_FAILED, 0, "Download failed.");
        assertTrue(ShadowToast.showedToast("Download started."));
    }

    @Test
    public void theSongIsDownloadedIntoItsArtistFolder() throws Exception {
        // "?" and "#" survive URL encoding in song() and appear verbatim in the file name.
        client.shouldOverrideUrlLoading(null, "mfd:" + song("Artist", "Why? #1", "f1", ""));
        DownloadManager.Request request = request(0);
        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "TellaZa MUSIC/Artist/Artist-Why? #1___f1.m4a");
        assertEquals(target.getPath(), shadowOf(request).getDestination().getPath());
        assertEquals("https://files.musicapp.example/a/f1", shadowOf(request).getUri().toString());
        finish(request, DownloadManager.STATUS_SUCCESSFUL, 2048,
                "Successfully downloaded to your local music library.");
        // 2048 bytes is above the 1 KB limit, so the file is kept.
        assertTrue(target.exists());
    }

    @Test
    public void aResultUnder1KbIsDeletedAndReportedToThePage() throws Exception {
        // Running DownloadFiles directly skips the ad gate in the WebViewClient.
        Thread download = new Thread(new DownloadFiles(SONG, activity, false));
        download.start();
        DownloadManager.Request request = request(0);
        // 1000 bytes is below 1024, so the app deletes the file.
        complete(request, DownloadManager.STATUS_SUCCESSFUL, 1000);
        download.join(5000);
        // The page call is posted to the main looper; it runs only once the looper is idled after
        // the join.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(shadowOf(request).getDestination().getPath()).exists());
        assertEquals("javascript:updateDownloadMusicFileTrackId('" + URLEncoder.encode(SONG, "UTF-8") + "')",
                page.getLastLoadedUrl());
    }

    @Test
    public void eachDownloadFollowsItsOwnStatus() throws Exception {
        // Two requests in turn with different outcomes show that each reads its own status.
        new Thread(new DownloadFiles(SONG, activity, false)).start();
        finish(request(0), DownloadManager.STATUS_SUCCESSFUL, 2048,
                "Successfully downloaded to your local music library.");

        new Thread(new DownloadFiles(song("Artist", "Other", "f2", ""), activity, false)).start();
        finish(request(1), DownloadManager.STATUS_FAILED, 0, "Download failed.");
    }

    @Test
    public void namesLeavingTheMusicFolderMissingKeysAndBadJsonDownloadNothing() throws Exception {
        // Cases: traversal in artist, title and file, a JSON object lacking "exclusion", and text
        // that is not JSON.
        String[] rejected = {song("../..", "Title", "f1", ""), song("Artist", "../../../../Title", "f1", ""),
                song("Artist", "Title", "../../../../f1", ""), URLEncoder.encode("{\"artist\":\"A\",\"title\":\"T\",\"file\":\"f\"}", "UTF-8"),
                "not%20json"};
        for (String json : rejected) {
            // run() on the test thread finishes before the count is checked, so no polling is
            // needed.
            new DownloadFiles(json, activity, false).run();
        }
        assertEquals(0, downloads.getRequestCount());
    }

    private static String song(String artist, String title, String file, String exclusion) {
        try {
            // Values are not escaped, so arguments must not contain a double quote.
            return URLEncoder.encode("{\"artist\":\"" + artist + "\",\"title\":\"" + title + "\",\"file\":\"" + file
                    + "\",\"exclusion\":\"" + exclusion + "\"}", "UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the app's download thread to enqueue request number {@code id}. */
    private DownloadManager.Request request(long id) throws InterruptedException {
        // Polls for up to 500 × 10 ms, about 5 s. A count above id means request id exists.
        for (int i = 0; i < 500 && downloads.getRequestCount() <= id; i++) {
            Thread.sleep(10);
        }
        return downloads.getRequest(id);
    }

    /** Ends the download with a status and a file of {@code bytes}, and waits for the app's last toast. */
    private void finish(DownloadManager.Request request, int status, int bytes, String toast) throws Exception {
        complete(request, status, bytes);
        // Toasts are posted to the main looper, so it is idled on every round. The assertion after
        // the loop reports a timeout as a mismatch.
        for (int i = 0; i < 500 && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static void complete(DownloadManager.Request request, int status, int bytes) throws Exception {
        // With zero bytes no file is written, as in the failure cases.
        if (bytes > 0) {
            try (FileOutputStream out = new FileOutputStream(shadowOf(request).getDestination().getPath())) {
                out.write(new byte[bytes]);
            }
        }
        // The status is set only after the file is written, so the app sees the full size when it
        // reads success.
        shadowOf(request).setStatus(status);
    }
}
