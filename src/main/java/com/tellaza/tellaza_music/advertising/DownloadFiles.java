/*
 * Runs a music-file download on a worker thread. It URL-decodes and parses a JSON song description
 * with artist, title, file and exclusion keys, then builds a per-artist target under the public
 * Music directory's "TellaZa MUSIC" folder. It enqueues a DownloadManager request and polls it
 * until the download succeeds or fails, reporting through toasts posted to the UI thread. isInside
 * rejects artist or file names whose canonical path leaves the base folder. isDownloadUpdate tells
 * callers separately whether the JSON carries a non-empty exclusion.
 */
package com.tellaza.tellaza_music.advertising;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.tellaza.tellaza_music.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class DownloadFiles implements Runnable
{
    /**
     * This is still URL-encoded; it is handed back unchanged to javascriptUpdateDownloadMusicFile
     * when a download yields an empty file.
     */
    String sDownloadJSON = null;
    MainActivity mainActivity = null;
    /**
     * When true, the "Download started." toast is suppressed.
     */
    boolean bIsDownloadUpdate = false;

    public DownloadFiles(String sDownloadJSON, MainActivity mainActivity, boolean bIsDownloadUpdate)
    {
        this.sDownloadJSON = sDownloadJSON;
        this.mainActivity = mainActivity;
        this.bIsDownloadUpdate = bIsDownloadUpdate;
    }

    @Override
    public void run()
    {
        try {
            // Decoding, parsing, missing keys and the IllegalArgumentException from
            // getPublicArtistStorageDir all land in the Throwable handler below. That handler logs
            // every one of these as malformed JSON.
            JSONObject jSongFile = new JSONObject(URLDecoder.decode(sDownloadJSON, "UTF-8"));
            String sArtist = jSongFile.getString("artist");
            String sTitle = jSongFile.getString("title");
            String sFile = jSongFile.getString("file");
            // Fails on a missing "exclusion" key
            jSongFile.getString("exclusion");
            // The artist directory is created here, before the file name is validated or checked
            // for emptiness, so it may exist even when nothing is downloaded.
            File fDownload = getPublicArtistStorageDir(sArtist);

            // For example, artist "A", title "B" and file "x1" give "A-B___x1.m4a".
            String sFileName = sArtist + "-" + sTitle + "___" + sFile + ".m4a";
            // A title containing ".." segments could otherwise resolve outside the music folder;
            // such names are rejected and nothing is enqueued.
            if (!isInside(getMusicBaseDir(), new File(fDownload, sFileName))) {
                Log.e("Download", "Invalid download file name: " + sFileName);
                return;
            }
            // An empty file id skips the download silently.
            if(sFile.length() > 0)
            {
                // The remote URL is the fixed prefix with the file id appended.
                Uri sDownloadSourceUrl = Uri.parse("https://files.musicapp.example/a/" + sFile);
                String sDownloadDescription = sTitle + " - " + sArtist;

                doInBackground(
                        sDownloadSourceUrl,
                        Uri.fromFile(new File(fDownload, sFileName)),
                        sDownloadDescription
                );
            }
        } catch (Throwable t) {
            Log.e("Download", "Could not parse malformed JSON: \"" + sDownloadJSON + "\"");
        }
    }

    /**
     * isInside throws out artist names such as "../x" that would escape the base folder.
     */
    public File getPublicArtistStorageDir(String sArtist)
    {
        // Get the artist's directory inside the user's public music directory.
        File base = getMusicBaseDir();
        File file = new File(
                base,
                sArtist
        );
        if (!isInside(base, file)) {
            throw new IllegalArgumentException("Invalid artist name: " + sArtist);
        }
        // mkdirs also returns false when the directory already exists, so this log does not
        // necessarily mean a failure.
        if (!file.mkdirs()) {
            Log.e("Download", "Directory not created (maybe already existent) - Artist Name: " + sArtist);
        }
        return file;
    }

    private static File getMusicBaseDir() {
        return new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "TellaZa MUSIC"
        );
    }

    /**
     * Canonical paths resolve ".." and symlinks before the comparison. The trailing separator
     * keeps a sibling such as "TellaZa MUSIC2" from matching. An IOException counts as outside.
     */
    private static boolean isInside(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns false when the download fails or any exception occurs, otherwise true. run() ignores
     * the value.
     */
    protected Boolean doInBackground(final Uri sDownloadSourceUrl, final Uri sDownloadTargetURL, final String sDownloadDescription) {

        boolean bIsDownloadSuccessfully = true;
        try {
            DownloadManager oDownloadManager = (DownloadManager) this.mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Request oDownloadRequest = new DownloadManager.Request(sDownloadSourceUrl);
            oDownloadRequest.addRequestHeader("User-Agent", "TellaZa_MUSIC");
            oDownloadRequest.setTitle(sDownloadDescription);
            oDownloadRequest.setDescription("Downloading");
            oDownloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The system notification stays visible during and after completion, but the entry is
            // hidden from the Downloads app.
            oDownloadRequest.setVisibleInDownloadsUi(false);
            oDownloadRequest.setDestinationUri(sDownloadTargetURL);
            long lDownloadId = oDownloadManager.enqueue(oDownloadRequest);

            if(!this.bIsDownloadUpdate) {
                this.mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mainActivity, "Download started.", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            boolean downloading = true;
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(lDownloadId);
            // With all five states in the filter, the query matches the request whatever its
            // current status.
            q.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL);

            // Polls repeatedly, opening a new cursor each pass, until SUCCESSFUL or FAILED clears
            // the flag. A pass with no matching row simply queries again.
            while (downloading) {
                Cursor c = oDownloadManager.query(q);

                if (c.moveToFirst()) {
                    Log.i("FLAG", "Downloading");
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    switch (status) {
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_PENDING:
                        case DownloadManager.STATUS_RUNNING:
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            Log.i("FLAG", "done");
                            // A size of 0 KB means the file is under 1024 bytes or absent. Such a
                            // file is deleted and the original JSON is passed back to the page's
                            // script instead of showing the success toast.
                            int iFileSize = getFileSize(sDownloadTargetURL);
                            if(iFileSize > 0) {
                                this.mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mainActivity, "Successfully downloaded to your local music library.", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }else{
                                new File(sDownloadTargetURL.getPath()).delete();
                                this.mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainActivity.javascriptUpdateDownloadMusicFile(sDownloadJSON);
                                    }
                                });
                            }
                            downloading = false;
                            break;
                        case DownloadManager.STATUS_FAILED:
                            Log.i("FLAG", "Fail");
                            mainActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(mainActivity, "Download failed.", Toast.LENGTH_SHORT).show();
                                }
                            });

                            // bIsDownloadSuccessfully is cleared only here; the successful branch
                            // leaves it true even when the file was deleted.
                            bIsDownloadSuccessfully = false;
                            downloading = false;
                            break;
                    }
                }
                c.close();
            }
        } catch (final Exception e) {
            // The failure toast adds "Missing permissions" only when the exception message
            // contains "permission"; an exception without a message gets the plain toast.
            final boolean bPermissionError = e.getMessage() != null && e.getMessage().contains("permission");
            this.mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    final String sDownloadFailed = "Download failed." + (bPermissionError ? " Missing permissions." : "");
                    Toast.makeText(mainActivity, sDownloadFailed, Toast.LENGTH_LONG).show();
                }
            });

            return false;
        }
        return bIsDownloadSuccessfully;
    }

    /**
     * Integer division truncates, so 1500 bytes gives 1 and 900 bytes gives 0. A missing file has
     * length 0. A value above Integer.MAX_VALUE would make parseInt throw, and doInBackground's
     * handler would catch it.
     */
    private int getFileSize(Uri sDownloadTargetURL) {
        // File size in KB
        File file = new File(sDownloadTargetURL.getPath());
        long length = file.length();
        length = length/1024;
        return Integer.parseInt(String.valueOf(length));
    }

    /**
     * Returns true only when the decoded JSON has an "exclusion" key with a non-empty value. A
     * missing key or unparsable input logs an error and returns false. The log prints the field,
     * not the argument.
     */
    public boolean isDownloadUpdate(String sDownloadJSON)
    {
        try {
            JSONObject jSongFile = new JSONObject(URLDecoder.decode(sDownloadJSON, "UTF-8"));
            String sExclusion = jSongFile.getString("exclusion");

            if(sExclusion.length() > 0)
                return true;
        } catch (Throwable t) {
            Log.e("Download", "Could not parse malformed JSON: \"" + this.sDownloadJSON + "\"");
        }
        return false;
    }
}
