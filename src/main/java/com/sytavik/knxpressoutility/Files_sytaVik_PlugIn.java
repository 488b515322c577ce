/*
 * Copies each given file byte for byte into a new MediaStore Downloads entry stored as text/plain
 * under Download/_sytaVik/Logger. It uses the ContentResolver of the context passed to the
 * constructor. Failures are logged with the TAG prefix.
 */
package com.sytavik.knxpressoutility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Kopiert die Log-Dateien über MediaStore in den öffentlichen Download-Ordner (ab API 29).
 */
@RequiresApi(api = Build.VERSION_CODES.Q)
public class Files_sytaVik_PlugIn {

    private static final String TAG = "Files_sytaVik_PlugIn : ";
    private final Context context;

    public Files_sytaVik_PlugIn(Context context) {
        this.context = context;
    }

    /**
     * Jede Datei wird byteweise nach Download/_sytaVik/Logger kopiert. Eine Datei, die nicht
     * kopiert werden kann, wird geloggt und die übrigen werden weiter kopiert.
     */
    public void copyLoggerFiles(File[] files) {
        // A null array ends the call before anything is written. An empty array passes the loop
        // without any work.
        if (files == null)
            return;
        ContentResolver resolver = context.getContentResolver();
        for (File file : files) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
            // The relative path places the entry below the public Downloads folder. MediaStore may
            // add an extension from the MIME type, so a log copied from x.log appears as
            // x.log.txt.
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/_sytaVik/Logger");
            try {
                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    // Files.copy reads the whole file into the stream. The try-with-resources
                    // closes the stream even when the copy throws.
                    Files.copy(file.toPath(), out);
                }
            } catch (Exception e) {
                MainApplication.Logger.error("{}Datei {} nicht kopiert e:{}", TAG, file.getName(), e.toString());
            }
        }
    }
}
