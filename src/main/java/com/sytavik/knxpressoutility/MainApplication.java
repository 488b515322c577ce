package com.sytavik.knxpressoutility;

import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import ch.qos.logback.classic.Level;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainApplication extends Application {

    private static final String TAG = "MainApplication : ";

    public static Logger Logger;
    private static ch.qos.logback.classic.Logger rootLogger;

    /**
     * Initaliseren des Loggers und des Pfades für die Log-Dateien
     */
    @Override
    public void onCreate() {
        super.onCreate();

        /**
         *  Pfad und Dateiname der Log-Dateien als System-Properties setzen
         * */
        System.setProperty(getString(R.string.key_LogHome), getPfadLogger());
        System.setProperty(getString(R.string.key_Filneme_Log), getString(R.string.app_name) + "_log");

        Logger = LoggerFactory.getLogger("");
        rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        setLoggerLevel("INFO");
    }

    /**
     * Setzt das Level für den Logger des Frameworks
     *
     * @param level in welches level geloggt werden soll
     */
    static void setLoggerLevel(String level) {

        // Ignored before onCreate has set rootLogger, and for a null level.
        if (rootLogger == null || level == null)
            return;

        // Logged at error so the change is recorded whatever the current level.
        if (Logger != null)
            Logger.error(TAG + "Loggerlevel nach " + level + " geändert");
        else
            Log.w(TAG, "Loggerlevel nach " + level + " geändert (Logger==null)");

        // Unknown names fall back to DEBUG: "WARN" gives WARN, "foo" gives DEBUG.
        rootLogger.setLevel(Level.toLevel(level));
    }

    /**
     * Gibt den Pfad zurück in dem die LogDateien gespeichert werden sollen,
     * - SDK < 30 unterhalb von _sytaVik/Logger, sonst im App-spezifischen externen Verzeichnis
     *
     * @return Pfad, endet mit File.separator
     */
    private String getPfadLogger() {

        // Below API 30 the logs go to public storage, which needs the storage permissions
        // MainActivity requests below the same level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            /** e.g. /storage/emulated/0/_sytaVik/Logger/ */
            return Environment.getExternalStoragePublicDirectory("_sytaVik/Logger/") + File.separator;
        }
        else {
            /** App-spezifisches externes Verzeichnis, ohne externen Speicher das interne */
            File path = getExternalFilesDir("");
            return  ((path != null) ? path : getFilesDir()).toString() + File.separator;
        }
    }
}
