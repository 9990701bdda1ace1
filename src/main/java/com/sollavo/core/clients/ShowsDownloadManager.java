package com.sollavo.core.clients;

import android.content.Context;
import android.net.Uri;

import com.sollavo.core.models.ShowModel;

import java.io.File;

/**
 * The shows kept on the phone: a downloaded show is a file named after its stream in the app's downloads folder.
 */
public class ShowsDownloadManager {

    public static final int STATUS_NONE = 0;
    public static final int STATUS_DOWNLOADED = 2;

    private static ShowsDownloadManager instance;

    private final File folder;

    private ShowsDownloadManager(Context context) {
        // The application context keeps the singleton from holding on to an activity.
        folder = new File(context.getApplicationContext().getFilesDir(), "downloads");
    }

    public static synchronized ShowsDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShowsDownloadManager(context);
        }
        return instance;
    }

    private File file(ShowModel show) {
        // The file name is the stream URL's hash in hex. A null URL hashes as the text "null".
        // Shows whose URLs hash alike map to the same file.
        return new File(folder, Integer.toHexString(String.valueOf(show.getStreamUrl()).hashCode()));
    }

    public int getStatus(ShowModel show) {
        // Only a plain file counts; a folder of that name reads as not downloaded.
        return file(show).isFile() ? STATUS_DOWNLOADED : STATUS_NONE;
    }

    /** The downloaded file's address, null when the show is not downloaded. */
    public String getLocalURI(ShowModel show) {
        File file = file(show);
        return file.isFile() ? Uri.fromFile(file).toString() : null;
    }
}
