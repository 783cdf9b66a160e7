/*
 * Sends notification buttons, media keys and raw action broadcasts to NotificationBroadcast, then
 * reads the effects. These are the JavaScript URL loaded into the page, the services stopped and
 * the activities started. The main looper is run after each broadcast because delivery is posted.
 * The last test clears MainActivity.activityInstance to show that broadcasts then do nothing.
 */
package com.tellaza.tellaza_music.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.tellaza.tellaza_music.Launch;
import com.tellaza.tellaza_music.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NotificationBroadcastTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notificationButtonsDriveThePlayerAndCloseStopsTheService() throws Exception {
        MainActivity activity = Launch.fromLauncher();
        MusicService service = Launch.startedService();
        ShadowWebView page = Launch.page(activity);
        Notification notification = Launch.notification(service);

        // actions[2] is Next; its broadcast makes the page run remotePlayerNext.
        notification.actions[2].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:remotePlayerNext()", page.getLastLoadedUrl());

        // actions[3] is Close. The service is stopped, and the activity is started with only
        // FLAG_ACTIVITY_NEW_TASK, which a start from outside an activity needs.
        notification.actions[3].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication shadowApp = shadowOf(app);
        assertEquals(MusicService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        Intent forward = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, forward.getFlags());
    }

    @Test
    public void mediaKeysActOnKeyDownAndPlayPauseTogglesByThePlayStatus() {
        MainActivity activity = Launch.fromLauncher();
        ShadowWebView page = Launch.page(activity);

        // Nothing is playing, so the play/pause key asks the page to play.
        pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("javascript:remotePlayerPlay()", page.getLastLoadedUrl());
        activity.setPlayingStatus(true);
        // Once playing, the headset hook key toggles the same way, to pause.
        pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals("javascript:remotePlayerPause()", page.getLastLoadedUrl());
        // Key-up is ignored, so the last URL is still the pause.
        pressKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("javascript:remotePlayerPause()", page.getLastLoadedUrl());

        // Each of these keys maps directly to a page function, with STOP sent to the page as a
        // pause.
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PREVIOUS};
        String[] functions = {"Play", "Pause", "Next", "Pause", "Previous"};
        for (int i = 0; i < keys.length; i++) {
            pressKey(KeyEvent.ACTION_DOWN, keys[i]);
            assertEquals("javascript:remotePlayer" + functions[i] + "()", page.getLastLoadedUrl());
        }
    }

    @Test
    public void notificationActionsMapToThePlayerAndATapBringsTheAppForward() {
        MainActivity activity = Launch.fromLauncher();
        ShadowWebView page = Launch.page(activity);
        String[] actions = {"play", "pause", "previous"};
        String[] functions = {"Play", "Pause", "Previous"};
        for (int i = 0; i < actions.length; i++) {
            send("com.ansoft.musetimusicplayer." + actions[i]);
            assertEquals("javascript:remotePlayer" + functions[i] + "()", page.getLastLoadedUrl());
        }

        // A tap on the notification body brings the activity forward; the flags reuse it when it
        // is already in the task instead of stacking a new one.
        send("com.ansoft.musetimusicplayer.show_activity");
        Intent forward = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                forward.getFlags());
    }

    @Test
    public void broadcastWithoutARunningActivityIsDropped() {
        // Without a running activity, even the Close action neither stops the service nor starts
        // anything.
        MainActivity.activityInstance = null;
        send("com.ansoft.musetimusicplayer.delete");
        assertNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Sends an implicit media-button broadcast that carries the key event.
     */
    private void pressKey(int action, int keyCode) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Addressed to NotificationBroadcast by class, as the notification's PendingIntents are.
     */
    private void send(String action) {
        app.sendBroadcast(new Intent(app, NotificationBroadcast.class).setAction(action));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
