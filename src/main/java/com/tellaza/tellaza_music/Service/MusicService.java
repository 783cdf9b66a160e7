/*
 * Keeps the player's notification in the foreground. onCreate stores the service in
 * MainActivity.musicService, registers the media-button receiver and, from Android O, creates the
 * notification channel. Every start command, and any later call of newNotification, rebuilds the
 * notification. It uses the track title, subtitle, cover URL and play state held on MainActivity,
 * and writes the cover it used back there. The buttons are broadcasts to NotificationBroadcast.
 * onDestroy removes the notification, unregisters the receiver and clears musicService if it still
 * points here.
 */
package com.tellaza.tellaza_music.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import com.tellaza.tellaza_music.MainActivity;
import com.tellaza.tellaza_music.R;

import java.net.URL;

/**
 * Shows the media notification of the page's player and registers NotificationBroadcast for the
 * media buttons. MainActivity starts it; it hands itself to MainActivity.musicService.
 */
public class MusicService extends Service {
    /**
     * One fixed ID, so each newNotification replaces the notification on screen instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * onCreate creates the channel under this ID and the builder names the same ID from Android O,
     * so the two must match.
     */
    private static final String CHANNEL_ID = "music_player";

    private ComponentName mediaButtonReceiver;
    // The last cover fetched and its URL, so rebuilding the notification for a play, pause or skip
    // does not fetch the same image again. A failed fetch is not kept and is tried again.
    private Bitmap fetchedCover;
    private String fetchedCoverUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs MainActivity.getInstance() to return the activity at the moment the service is
        // created.
        MainActivity.getInstance().musicService = this;

        mediaButtonReceiver = new ComponentName(getPackageName(), new NotificationBroadcast().ComponentName());
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Music player", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        newNotification();
        // The system does not recreate the service after killing it; only a new start brings it
        // back.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void newNotification() {
        MainActivity mainActivity = MainActivity.getInstance();

        Bitmap cover = null;
        URL coverUrl = mainActivity.currentNotificationBitmapURL;
        if (coverUrl != null) {
            // Fetches only when the URL differs from the cached one. With A cached, a rebuild for
            // a pause reuses the bitmap; a switch to B fetches B and replaces the cache.
            if (!coverUrl.toString().equals(fetchedCoverUrl)) {
                fetchedCover = mainActivity.getBitmapFromURL(coverUrl, true);
                fetchedCoverUrl = fetchedCover == null ? null : coverUrl.toString();
            }
            cover = fetchedCover;
        }
        // With no cover URL, or a fetch that returned null, the default icon is used.
        if (cover == null) {
            cover = mainActivity.getDefaultNotificationIcon();
        }
        // Written back so the activity holds the bitmap that the notification actually shows.
        mainActivity.currentNotificationBitmap = cover;
        boolean playing = mainActivity.getPlayingStatus();

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(cover)
                .setContentTitle(mainActivity.currentTrackTitle)
                .setContentText(mainActivity.currentSubTitle)
                .setContentIntent(broadcast("com.ansoft.musetimusicplayer.show_activity"))
                .addAction(android.R.drawable.ic_media_previous, "Previous", broadcast("com.ansoft.musetimusicplayer.previous"))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play",
                        broadcast(playing ? "com.ansoft.musetimusicplayer.pause" : "com.ansoft.musetimusicplayer.play"))
                .addAction(android.R.drawable.ic_media_next, "Next", broadcast("com.ansoft.musetimusicplayer.next"))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Close", broadcast("com.ansoft.musetimusicplayer.delete"))
                .setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2));
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent broadcast(String action) {
        Intent intent = new Intent(this, NotificationBroadcast.class).setAction(action);
        // All the actions use request code 0. Their differing actions keep the PendingIntents
        // apart, and FLAG_UPDATE_CURRENT reuses a matching one with the new intent.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        MainActivity mainActivity = MainActivity.getInstance();
        // Cleared only if it still refers to this instance, so a service created after this one
        // stays registered.
        if (mainActivity != null && mainActivity.musicService == this) {
            mainActivity.musicService = null;
        }
        super.onDestroy();
    }
}
