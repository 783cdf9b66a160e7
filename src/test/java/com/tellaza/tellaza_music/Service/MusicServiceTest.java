/*
 * Follows one service through its notification's lifetime. It checks the default content right
 * after start, then a track with a cover set through the bridge, then a rebuild on play that must
 * reuse the fetched cover. The covers are PNG files in a temporary folder, reached by file URLs.
 */
package com.tellaza.tellaza_music.Service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;

import com.tellaza.tellaza_music.Launch;
import com.tellaza.tellaza_music.MainActivity;
import com.tellaza.tellaza_music.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void notificationShowsTheTrackItsBiggerCoverAndThePlayerButtons() throws Exception {
        MainActivity activity = Launch.fromLauncher();
        MusicService service = Launch.startedService();
        Notification notification = Launch.notification(service);
        // Before any track is set, the text line shows the default prompt.
        assertEquals("Create Your Playlist ...", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        // There is no cover URL yet, so the 48-pixel default icon is used.
        assertEquals(48, activity.currentNotificationBitmap.getWidth());
        assertEquals("com.ansoft.musetimusicplayer.show_activity",
                shadowOf(notification.contentIntent).getSavedIntent().getAction());
        // The button order is fixed: Previous, Play (nothing is playing yet), Next and Close, each
        // broadcasting its own action.
        String[] buttons = {"Previous", "Play", "Next", "Close"};
        String[] actions = {"previous", "play", "next", "delete"};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(buttons[i], notification.actions[i].title);
            assertEquals("com.ansoft.musetimusicplayer." + actions[i],
                    shadowOf(notification.actions[i].actionIntent).getSavedIntent().getAction());
        }

        // The page names the small cover; the notification shows the bigger one.
        File cover = folder.newFile("cover_200x200.png");
        try (OutputStream out = new FileOutputStream(cover)) {
            // The image is 20 by 10 pixels, so its width tells it apart from the 48-pixel default
            // icon.
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The page passes the 55x55 name, which has no file behind it; only the 200x200 file was
        // written.
        String smallCover = new File(folder.getRoot(), "cover_55x55.png").toURI().toString();
        MainActivity.JavaScriptInterface bridge = Launch.bridge(activity);
        bridge.setNewTrackInfo("Title", "Artist", smallCover);
        notification = Launch.notification(service);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist", notification.extras.getString(Notification.EXTRA_TEXT));
        // A width of 20 shows that the 200x200 file was loaded.
        assertEquals(20, activity.currentNotificationBitmap.getWidth());

        // A play rebuilds the notification with the cover already fetched.
        cover.delete();
        bridge.setStatusPlay(true);
        // The URL is unchanged, so newNotification skips the fetch and the deleted file does not
        // matter.
        assertEquals(20, activity.currentNotificationBitmap.getWidth());
    }
}
