/*
 * Checks the foreground service as the host and the Player drive it. The tests cover notification
 * 333 and its tap, copying the log into Downloads, and log levels set by the host. They also cover
 * the 102 announcement, life kept up by heartbeats, and each way the service ends: timeouts, 105
 * and the stop action. The last two cover the ten-utility limit without a licence and the watchdog
 * messages 1000, 1001 and 1003.
 */
package com.sytavik.knxpressoutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

public class ServiceTest extends AppTest {

    /** logback is configured once per sandbox: point it at this test's log folder */
    private File logFile() throws Exception {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops the appenders already configured and autoConfig builds them again. Logging
        // then goes to the file this method returns.
        context.reset();
        new ContextInitializer(context).autoConfig();
        return new File(System.getProperty("LOG_HOME"), "KNX-Utility_log.log");
    }

    @Test
    public void foregroundNotificationOpensStartScreenOnTap() throws Exception {
        linked();
        // 333 is the id of the foreground notification. Its single action is the copy button.
        Notification n = player.notification(333);
        assertEquals("KNX-Utility V1.0", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Utilities aktiv", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Log-Dateien kopieren", n.actions[0].title.toString());

        run("tap");
        // Tapping the notification must start MainActivity with the utility's main action. Exactly
        // one activity is open afterwards.
        assertTrue(printedLine("activity started: Intent { act=com.sytavik.sytavik_utility.action.main flg=0x10008000 pkg=com.sytavik.knxpressoutility cmp=com.sytavik.knxpressoutility/.MainActivity"));
        assertEquals(1, player.activities.size());
    }

    @Test
    public void copyLoggerFilesToDownloads() throws Exception {
        File log = logFile();
        linked();
        // While the copy runs, the button reads "kopiert" and takes the push colour.
        run("action com.sytavik.sytavik_framework.action.copyLoggerFiles");
        Notification n = player.notification(333);
        assertEquals("Log-Dateien kopiert", n.actions[0].title.toString());
        assertEquals(ContextCompat.getColor(player.app, R.color.colorFileTansferPush), n.color);
        // One second later the button text and the green colour come back.
        advance(1);
        n = player.notification(333);
        assertEquals("Log-Dateien kopieren", n.actions[0].title.toString());
        assertEquals(ContextCompat.getColor(player.app, R.color.colorknXpressoGruen), n.color);

        Map<String, byte[]> downloads = new HashMap<>();
        // Every Downloads row is read back by its id, with its bytes keyed by display name.
        try (Cursor c = player.app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME}, null, null, null)) {
            while (c.moveToNext())
                try (InputStream in = player.app.getContentResolver().openInputStream(
                        ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                    downloads.put(c.getString(1), in.readAllBytes());
                }
        }
        // A single entry shows that exactly one file, the log, was copied.
        assertEquals(1, downloads.size());
        // MediaStore gives a name the extension of its MIME type
        byte[] copy = downloads.get(log.getName() + ".txt");
        byte[] now = Files.readAllBytes(log.toPath());
        assertTrue(copy.length > 0);
        // the log has grown since, the copy is what it held
        assertArrayEquals(copy, java.util.Arrays.copyOf(now, copy.length));
    }

    @Test
    public void logLevelFromHost() throws Exception {
        File log = logFile();
        linked();
        // The INFO line from onBind shows that the file is being written at the default level.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("INFO  Application onBind"));

        // After "loglevel DEBUG", the DEBUG trace of sending a value reaches the file.
        run("loglevel DEBUG", "param 1 8BitMaske 0C", "values 1 4");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("DEBUG " + "com.sytavik.knxpressoutility.ServiceFramework : send_to_sytaVik_Wert beginn"));

        // The parameter message carries the current level, WARN here. No line below WARN may be
        // added afterwards.
        run("loglevel WARN", "param 2 8BitMaske 0C");
        long size = log.length();
        run("values 2 4", "heartbeat");
        // An unchanged file size proves that the value and the heartbeat logged nothing at WARN.
        assertEquals(size, log.length());
    }

    @Test
    public void linkToHostAnnouncesAndKeepsAliveWithHeartbeat() throws Exception {
        run("start", "bind");
        // Binding closes the start screen at once.
        assertTrue("onBind closes the start screen", player.activities.isEmpty());
        advance(1.5);
        Bundle announce = (Bundle) toHost(102).get(0).obj;
        assertEquals("KNX-Utility", announce.getString("APP_Name"));
        assertEquals("com.sytavik.knxpressoutility", announce.getString("Package_Name"));
        assertEquals(ServiceFramework.class.getName(), announce.getString("Service_Name"));

        run("param 7 8BitMaske 0C");
        // Four heartbeats 20 s apart keep the service alive for 80 s, well past the 30 s it allows
        // without one.
        for (int i = 0; i < 4; i++) {
            advance(20);
            run("heartbeat");
        }
        assertNotNull("alive after 80 s of heartbeats", player.service);
        int before = toHost(119).size();
        // The last heartbeat was at 80 s. Another 10.5 s must bring exactly one more 119 message,
        // and its arg1 is element id 7.
        advance(10.5);
        assertEquals(before + 1, toHost(119).size());
        assertEquals(7, toHost(119).get(before).arg1);
    }

    @Test
    public void serviceEndsWithoutParametersOrHeartbeatAndOnStop() throws Exception {
        linked();
        // linked already advanced 1.5 s, so 9 s more makes 10.5 s without any parameter. The
        // service ends with the toast saying it may only be started by the host.
        advance(9);
        assertNull("10 s without parameters", player.service);
        assertEquals(player.app.getString(R.string.TOAST_APP_darf_nur_von_sytaVik_gestartet_werden), ShadowToast.getTextOfLatestToast());

        linked();
        run("param 1 8BitMaske 0C");
        // With one parameter set, 1.5 s + 29 s passes 30 s without a heartbeat, and the service
        // ends with its own toast.
        advance(29);
        assertNull("30 s without heartbeat", player.service);
        assertEquals(player.app.getString(R.string.TOAST_APP_beeenden_da_sytaVik_nicht_mehr_lebt), ShadowToast.getTextOfLatestToast());

        linked();
        run("stop");
        // 105 is the stop message from the host. isRunning must also be cleared.
        assertNull("105", player.service);
        assertFalse(ServiceFramework.isRunning);

        linked();
        run("action com.sytavik.sytavik_utility.action.stopforeground");
        assertNull("stop action", player.service);
    }

    @Test
    public void noLicenceKeepsFirstTenUtilities() throws Exception {
        linked();
        // Eleven utilities are set up: ten masks and then a counter with id 11.
        for (int id = 1; id <= 10; id++)
            run("param " + id + " 8BitMaske 0C");
        // walked first: the counters
        run("param 11 ZaehlerDPT9 uuid");
        // The counter is walked first and takes one of the ten places. Ids 1 to 9 still answer, so
        // id 9 sends a value and id 10 sends none.
        run("values 9 4", "values 10 4");
        assertEquals(1, values(9, 1).size());
        assertTrue(values(10, 1).isEmpty());
        // Notification 0 tells the user that there is no licence.
        assertEquals(player.app.getString(R.string.notification_text_Main_no_License),
                player.notification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void watchDogRegistersAcknowledgesRestartsAndDeregisters() throws Exception {
        linked();
        run("param 1 8BitMaske 0C");
        // No watchdog message arrives before the 20 s mark and the heartbeat.
        advance(20);
        run("heartbeat");
        assertTrue(player.watchDog.received.isEmpty());
        // Four seconds later the registration 1000 arrives, carrying the package name.
        advance(4);
        assertEquals(1000, player.watchDog.received.get(0).what);
        assertEquals("com.sytavik.knxpressoutility", ((Bundle) player.watchDog.received.get(0).obj).getString("Value"));

        run("watchdog-request");
        // A request from the watchdog is answered with 1003.
        assertEquals(1003, player.watchDog.received.get(1).what);

        // The timer starts the watchdog app with Start=APP and sends no message at once. The next
        // 1000 follows 2 s later.
        run("watchdog-timer");
        assertTrue(printedLine("activity started: Intent { act=android.intent.action.MAIN cat=[android.intent.category.LAUNCHER] flg=0x10200000 pkg=com.sytavik.sytavik_watchdog cmp=com.sytavik.sytavik_watchdog/.MainActivity (has extras) } Bundle[{Start=APP}]"));
        assertEquals(2, player.watchDog.received.size());
        advance(2);
        assertEquals(1000, player.watchDog.received.get(2).what);

        // Stopping deregisters with 1001 and starts the watchdog app with Finish=APP.
        run("stop");
        assertEquals(1001, player.watchDog.received.get(3).what);
        assertTrue(printedLine("activity started: Intent { act=android.intent.action.MAIN cat=[android.intent.category.LAUNCHER] flg=0x10200000 pkg=com.sytavik.sytavik_watchdog cmp=com.sytavik.sytavik_watchdog/.MainActivity (has extras) } Bundle[{Finish=APP}]"));
    }
}
