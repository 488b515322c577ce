/*
 * Tests MainActivity as the launcher and the intent extras open it. The cases are the waiting text
 * and version, the notification permission request, and the start of the foreground service with
 * its notification. They also check that the screen closes between 32 and 33.5 s and that the
 * Framework, Finish and profile extras work. The last test covers the battery-optimisation dialog
 * and its OK button.
 */
package com.sytavik.knxpressoutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Player;

public class StartScreenTest extends AppTest {

    /**
     * Reads a TextView of the activity started last, which is the one the latest intent opened.
     */
    private String screen(int id) {
        return ((TextView) player.activities.get(player.activities.size() - 1).get().findViewById(id)).getText().toString();
    }

    @Test
    public void startScreenAsksPermissionThenStartsServiceAndClosesAfter33s() throws Exception {
        run("start");
        MainActivity a = player.activities.get(0).get();
        assertEquals(a.getString(R.string.Meldung_auf_Startbildschirm_warten_auf_sytavik), screen(R.id.textViewStartScreen));
        assertEquals("V1.0", screen(R.id.textViewVersion));
        // The notification permission is asked for before anything else is checked.
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(printedLine("service intent: Intent { act=com.sytavik.sytavik_utility.action.startforeground"));
        assertTrue(printed.contains("notification 333: KNX-Utility V1.0 | Utilities aktiv [Log-Dateien kopieren] colour #ff2e7d32"));

        // At 32 s the screen is still open. At 33.5 s it has closed, so the close falls between
        // the two.
        advance(32);
        assertFalse(a.isFinishing());
        advance(1.5);
        assertTrue(printed.contains("start screen closed"));
    }

    @Test
    public void frameworkExtraShowsHostMissingOrClosesAtOnce() throws Exception {
        // kein_sytavik shows that the host is missing and does not start the service.
        run("intent Framework=kein_sytavik");
        assertEquals(player.app.getString(R.string.Meldung_auf_Startbildschirm_sytavik_nicht_vorhanden), screen(R.id.textViewStartScreen));
        assertEquals(player.app.getString(R.string.Meldung_auf_Startbildschirm_Service_sytaVik), screen(R.id.textViewStartNurSytavik));
        assertNull(player.service);

        // beenden closes the screen at once, and no service is started.
        run("intent Framework=beenden");
        assertTrue(player.activities.isEmpty());
        assertNull(player.service);
    }

    @Test
    public void finishStopsServiceClosesAndEndsProcess() throws Exception {
        linked();
        run("intent Finish=APP");
        assertNull("service stopped", player.service);
        assertFalse(ServiceFramework.isRunning);
        // Player throws ProcessExit when the process is ended within the 0.6 s. Reaching fail
        // means the process went on.
        try {
            advance(0.6);
            fail("process goes on");
        } catch (Player.ProcessExit expected) {
        }
    }

    @Test
    public void profileOfOwnUserShowsStateWithoutStartingService() throws Exception {
        // profile=self reports the service state without starting the service: first not running,
        // then running after linked.
        run("intent profile=self");
        assertEquals(player.app.getString(R.string.Meldung_auf_Startbildschirm_Service_laeuft_nicht), screen(R.id.textViewStartScreen));
        assertNull(player.service);

        linked();
        run("intent profile=self");
        assertEquals(player.app.getString(R.string.Meldung_auf_Startbildschirm_Service_laeuft), screen(R.id.textViewStartScreen));
    }

    @Test
    public void batteryDialogWithIconAsksForExemptionOnOk() throws Exception {
        // A device with a battery makes the dialog appear at start.
        player.battery(true);
        run("start");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.app.getString(R.string.Meldung_Dialog_BatterieoptiemierungTitle), shadowOf(dialog).getTitle());
        TextView message = dialog.findViewById(android.R.id.message);
        android.graphics.Bitmap icon = ((BitmapDrawable) ((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable()).getBitmap();
        // twice the message's text size before it is set to 15
        assertEquals(32, icon.getWidth());

        // OK opens the request to ignore battery optimisation for the package. The start screen
        // closes, and the message text is set to 15.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        player.settle();
        assertTrue(printedLine("activity started: Intent { act=" + Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + " dat=package:"));
        assertTrue(player.activities.isEmpty());
        assertEquals(15, message.getTextSize(), 0.01);
    }
}
