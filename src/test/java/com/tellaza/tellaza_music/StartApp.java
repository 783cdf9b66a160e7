package com.tellaza.tellaza_music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        MainActivity activity = Launch.activity(intent);
        Notification notification = Launch.notification(Launch.startedService());

        System.out.println("Page loaded: " + Launch.page(activity).getLastLoadedUrl());
        System.out.println("Permissions asked: "
                + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        System.out.println("Notification title: " + notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
