/*
 * Forwards media-button key presses and the player notification's custom action broadcasts to the
 * running MainActivity's player controls. The receiver does nothing when
 * MainActivity.getInstance() returns null. Play/pause and headset-hook presses toggle according to
 * getPlayingStatus(), and stop is handled as pause. The delete action stops MusicService and
 * brings the activity forward. After a handled broadcast, the music service, if present, rebuilds
 * its notification so it shows the new state.
 */
package com.tellaza.tellaza_music.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.tellaza.tellaza_music.MainActivity;

public class NotificationBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity mainActivity = MainActivity.getInstance();
        // This early return also skips the notification refresh at the end, so nothing changes
        // while no activity instance exists.
        if (mainActivity == null) return;

        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent keyEvent  = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // One physical press delivers both a down and an up event, so acting only on
            // ACTION_DOWN keeps a play/pause toggle from firing twice.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                return;

            switch (keyEvent.getKeyCode()) {
                // The headset hook button shares the toggle logic: pause when currently playing,
                // otherwise play.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (mainActivity.getPlayingStatus()) {
                        mainActivity.javascriptPlayerPause();
                    }else {
                        mainActivity.javascriptPlayerPlay();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    mainActivity.javascriptPlayerPlay();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    mainActivity.javascriptPlayerPause();
                    break;
                // Stop has no separate player call, so it pauses like KEYCODE_MEDIA_PAUSE.
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    mainActivity.javascriptPlayerPause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Log.d("TAG","TAG: KEYCODE_MEDIA_NEXT");
                    mainActivity.javascriptPlayerNext();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    Log.d("TAG","TAG: KEYCODE_MEDIA_PREVIOUS");

                    mainActivity.javascriptPlayerPrevious();
                    break;

            }
        }else if(intent.getAction().equals("com.ansoft.musetimusicplayer.play")) {

            mainActivity.javascriptPlayerPlay();

        }else if(intent.getAction().equals("com.ansoft.musetimusicplayer.pause")) {
            mainActivity.javascriptPlayerPause();

        }else if(intent.getAction().equals("com.ansoft.musetimusicplayer.next")) {
            mainActivity.javascriptPlayerNext();

        }else if(intent.getAction().equals("com.ansoft.musetimusicplayer.delete")) {
            // The service is stopped first, then the activity is started with NEW_TASK, which a
            // receiver's context needs to launch an activity.
            context.stopService(new Intent(context, MusicService.class));

            Intent i = new Intent(context, mainActivity.getClass());
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }else if(intent.getAction().equals("com.ansoft.musetimusicplayer.previous")) {
            mainActivity.javascriptPlayerPrevious();
        }else if(intent.getAction().equals("com.ansoft.musetimusicplayer.show_activity")) {
            try {
                Intent i = new Intent(context, mainActivity.getClass());
                // SINGLE_TOP together with CLEAR_TOP reuses the existing activity instance instead
                // of stacking a new one; NEW_TASK because a receiver context has no task of its own.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
                // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so the reopened
                // activity is visible. Any exception from either call is swallowed.
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            } catch (Exception e) {
            }
        }
        // This runs for every action that reached this point, including unrecognised ones, but not
        // for media-button up events, which returned earlier.
        if(mainActivity.musicService != null) {
            mainActivity.musicService.newNotification();
        }
    }

    /**
     * Returns the fully qualified class name, the form that PlayerFunctions.isServiceRunning
     * compares against.
     */
    public String ComponentName() {
        return this.getClass().getName();
    }
}
