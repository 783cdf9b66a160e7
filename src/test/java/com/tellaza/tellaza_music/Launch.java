package com.tellaza.tellaza_music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.tellaza.tellaza_music.Service.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app in the tests the way Android does, and reads what it shows. */
public final class Launch {

    public static MainActivity activity(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Only what the app starts from here on is read: the permission request goes.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    public static MainActivity fromLauncher() {
        return activity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Android's part: creates and starts the service that the app asked for. */
    public static MusicService startedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(MusicService.class, intent).create().startCommand(0, 1).get();
    }

    public static Notification notification(MusicService service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    /** The object that the page calls as AndroidJSInterface. */
    public static MainActivity.JavaScriptInterface bridge(MainActivity activity) {
        return (MainActivity.JavaScriptInterface) page(activity).getJavascriptInterface("AndroidJSInterface");
    }

    public static ShadowWebView page(MainActivity activity) {
        return shadowOf((ModifiedXWalkView) activity.findViewById(R.id.modifiedxwalkview));
    }
}
