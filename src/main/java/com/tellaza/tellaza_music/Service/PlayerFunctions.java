/*
 * Holds static helpers for the player; they share no state. They check whether a service class is
 * running and read every music track from the MediaStore into Song objects. They also load album
 * art or a fallback icon as Bitmaps, format millisecond durations as clock strings, and compare
 * the SDK level with the levels that big notifications and lock-screen controls need.
 */
package com.tellaza.tellaza_music.Service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.tellaza.tellaza_music.Data.Song;
import com.tellaza.tellaza_music.R;

import java.util.ArrayList;

public class PlayerFunctions {
    static String LOG_CLASS = "PlayerFunctions";

    /**
     * Matches serviceName exactly against each running service's class name, so it must be the
     * fully qualified name, for example from getClass().getName(). Integer.MAX_VALUE asks for the
     * whole list.
     */
    public static boolean isServiceRunning(String serviceName, Context context){
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : mActivityManager.getRunningServices(Integer.MAX_VALUE)){
            if (serviceName.equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static ArrayList<Song> listOfSongs(Context context) {

        Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // IS_MUSIC is nonzero only for tracks flagged as music, so other audio files in the store
        // are left out.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

        // A null projection returns all columns, and rows come back ordered by title.
        Cursor cursor = context.getContentResolver().query(uri,
                null,
                selection,
                null,
                MediaStore.Audio.Media.TITLE);
        ArrayList<Song> mSongsList = new ArrayList<Song>();

        // The cursor starts before the first row, so moveToNext() visits every row.
        while (cursor.moveToNext()) {
            // Each row becomes a new Song; column indexes are looked up again for every row.
            Song song = new Song();
            String title = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Audio.Media.TITLE));
            String artist = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Audio.Media.ARTIST));
            String album = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Audio.Media.ALBUM));
            long time = cursor.getLong(cursor
                    .getColumnIndex(MediaStore.Audio.Media.DURATION));
            String data = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Audio.Media.DATA));
            long album_id = cursor.getLong(cursor
                    .getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            String composer = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Audio.Media.COMPOSER));



            song.setName(title);
            song.setAlbumName(album);
            song.setArtistName(artist);
            song.setDuration(time);
            song.setData(data);
            song.setAlbumId(album_id);
            song.setComposer(composer);
            mSongsList.add(song);

        }
        // The cursor is closed only after the loop, once every row has been copied into the list.
        cursor.close();

        Log.d("SIZE","SIZE: " + mSongsList.size());
        return mSongsList;
    }

    /**
     * Appends album_id to the album-art content URI, for example id 42 gives .../albumart/42. It
     * returns null when no descriptor opens or any Exception or Error occurs during decoding, so
     * callers must handle null, for instance by falling back to getDefaultAlbumArt.
     */
    public static Bitmap getAlbumart(Context context,Long album_id)
    {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try
        {
            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");

            if (pfd != null) {
                bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
                pfd.close();
            }
        } catch (Error ee) {
        } catch (Exception e) {
        }

        return bitmap;
    }

    /**
     * Decodes the launcher icon as fallback artwork; it returns null if decoding throws.
     */
    public static Bitmap getDefaultAlbumArt(Context context) {
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher, options);
        } catch (Error ee) {
        } catch (Exception e) {
        }
        return bm;
    }

    /**
     * Splits milliseconds into fields. For example, 3725000 gives secs 3725 % 60 = 5, minutes 62 %
     * 60 = 2 and hours 1, so the result is "1:02:05". Seconds and minutes are zero-padded, but
     * hours are not.
     */
    public static String getDuration(long duration)
    {
        long secs = duration / 1000 % 60;
        long minutes = (duration / (60 * 1000)) % 60;
        long hours = duration / (60 * 60 * 1000);

        String s = (secs < 10) ? "0" + secs : "" + secs;
        String m = (minutes < 10) ? "0" + minutes : "" + minutes;
        String h = "" + hours;

        String time = "";
        // The hours field is omitted when it is zero, so 185000 ms becomes "03:05".
        if (hours > 0) {
            time = h + ":" + m + ":" + s;
        } else {
            time = m + ":" + s;
        }
        return time;
    }

    @SuppressLint("ObsoleteSdkInt")
    public static boolean currentVersionSupportBigNotification() {
        // JELLY_BEAN is API 16, the level that expanded notifications need; the lint warning is
        // suppressed because the check is always true on newer minimum SDKs.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    @SuppressLint("ObsoleteSdkInt")
    public static boolean currentVersionSupportLockScreenControls() {
        // ICE_CREAM_SANDWICH is API 14, the level that lock-screen media controls need.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
