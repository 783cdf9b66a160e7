/*
 * Fills MediaStore and ActivityManager through Robolectric, then checks the PlayerFunctions
 * helpers: the library listing, the running-service check, the album art lookups and the duration
 * text.
 */
package com.tellaza.tellaza_music.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.tellaza.tellaza_music.Data.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlayerFunctionsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void libraryHelpersFindTheServiceListMusicInTitleOrderAndFormatDurations() {
        // The rows are inserted out of order, with a non-music entry between them, to check both
        // the sort and the IS_MUSIC filter.
        addAudio("Beta", 1);
        addAudio("Ringtone", 0);
        addAudio("Alpha", 1);
        ArrayList<String> names = new ArrayList<>();
        for (Song song : PlayerFunctions.listOfSongs(app)) {
            names.add(song.getName());
        }
        // Only music is listed, sorted by title: the ringtone is gone and Alpha comes before Beta.
        assertEquals(java.util.Arrays.asList("Alpha", "Beta"), names);

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MusicService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Matching uses the full class name among the running services; a class that is not in the
        // list is reported as not running.
        assertTrue(PlayerFunctions.isServiceRunning(MusicService.class.getName(), app));
        assertFalse(PlayerFunctions.isServiceRunning(NotificationBroadcast.class.getName(), app));

        assertNotNull(PlayerFunctions.getDefaultAlbumArt(app));
        // An album id with no art gives null, while the default art is not null.
        assertNull(PlayerFunctions.getAlbumart(app, 404L));
        // 185000 ms is 185 s, which is 3 min 5 s, shown with two-digit minutes.
        assertEquals("03:05", PlayerFunctions.getDuration(185000));
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s, so the hours appear and the minutes are
        // padded to two digits.
        assertEquals("1:02:05", PlayerFunctions.getDuration(3725000));
    }

    /**
     * Every row gets the same 185000 ms duration; only the title and IS_MUSIC vary.
     */
    private void addAudio(String title, int isMusic) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);
        values.put(MediaStore.Audio.Media.DURATION, 185000L);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
