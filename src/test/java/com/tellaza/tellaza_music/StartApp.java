package com.tellaza.tellaza_music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.tellaza.tellaza_music.Service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Starts the app in its host, Robolectric, as the launcher (or a link given with -Dlink=...) would,
 * and prints what it did. Run: mvn test -Dtest=StartApp [-Dlink=tunewave://album/42]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        String link = System.getProperty("link");
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Android's part: create and start the service that the app asked for.
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        MusicService service = Robolectric.buildService(MusicService.class, serviceIntent).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();

        ModifiedXWalkView page = activity.findViewById(R.id.modifiedxwalkview);
        System.out.println("Page loaded: " + shadowOf(page).getLastLoadedUrl());
        System.out.println("Permissions asked: "
                + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        System.out.println("Notification title: " + notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
