/*
 * Tests utilities that talk to servers on the loopback address. Each test links the host, sends
 * one utility's parameter line and its values, and then waits in real time. It passes when
 * player.outside records an exact request line or when the host receives the expected object
 * values.
 */
package com.sytavik.knxpressoutility;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

/** The utilities that reach outside, against the stand-ins of stubs/ on 127.0.0.1. */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OutsideTest extends AppTest {

    /**
     * The match is on the whole line, so spaces count, such as the double space before "sound=" or
     * the trailing space after "an".
     */
    private boolean reached(String line) {
        return player.outside.received.contains(line);
    }

    /**
     * await polls up to 200 times with 50 ms between tries, about 10 s in all. The assert
     * afterwards fails with every recorded line in its message instead of passing silently on a
     * timeout.
     */
    private void awaitReached(String line) throws Exception {
        await(() -> reached(line));
        assertTrue(line + " in " + player.outside.received, reached(line));
    }

    @Test
    public void openCO2Mini() throws Exception {
        linked();
        // The sensor readings are set before the utility starts, so its first fetch already
        // returns them.
        run("sensor 612.4 21.5 45.2", "param 1 OpenCO2Mini 127.0.0.1|1|50|1|5");
        // The test waits for objects 0 and 3 together, so all four objects have been sent before
        // the asserts run.
        await(() -> values(1, 0).size() == 1 && values(1, 3).size() == 1);
        // The CO2 reading is sent without its fraction: 612.4 arrives as "612". Temperature and
        // humidity keep theirs.
        assertEquals(asList("612"), values(1, 1));
        assertEquals(asList("21.5"), values(1, 2));
        assertEquals(asList("45.2"), values(1, 3));
        assertEquals(asList("1"), values(1, 0));
        run("stop");
    }

    @Test
    public void twoOpenCO2MiniEachUnderItsOwnId() throws Exception {
        linked();
        run("sensor 612.4 21.5 45.2", "param 1 OpenCO2Mini 127.0.0.1|1|50|1|5");
        await(() -> values(1, 1).contains("612"));
        // A second element reaches the same server through "localhost" and reports under its own
        // id 2.
        run("param 2 OpenCO2Mini localhost|1|50|1|5");
        await(() -> values(2, 1).contains("612"));
        run("sensor 800 21.5 45.2");
        // After the reading changes to 800, each id holds exactly "612" then "800". Neither
        // element's values turned up under the other's id.
        await(() -> values(1, 1).contains("800") && values(2, 1).contains("800"));
        assertEquals(asList("612", "800"), values(1, 1));
        assertEquals(asList("612", "800"), values(2, 1));
        run("stop");
    }

    @Test
    public void pushOver() throws Exception {
        linked();
        run("param 1 PushOver token|user|Haus|Temperatur <wert> Grad|pushover|false|true|false|true|Aus|An|A|B|C|D|E",
                "values 1 ||22.5");
        // The values line's third field, 22.5, replaces <wert> in the message template. The
        // template's trailing text leaves a double space before "sound=".
        awaitReached("pushover: title=Haus message=Temperatur 22.5 Grad  sound=pushover");
    }

    @Test
    public void telegram() throws Exception {
        linked();
        // The chat id is set on the server before the utility starts, so its getUpdates poll can
        // return it.
        run("telegram-chat 4242", "param 1 Telegram bot-token|Meldung: <wert>|false|true|false|false|aus|an|A|B|C|D|E");
        awaitReached("telegram: getUpdates");
        // This pause gives the utility's own thread time after the first getUpdates before the
        // value arrives.
        Thread.sleep(200);
        run("values 1 1||");
        // Field value 1 selects the on text "an" from the parameters, and that text replaces
        // <wert>.
        awaitReached("telegram: chat_id=4242 text=Meldung: an ");
    }

    @Test
    public void whatsApp() throws Exception {
        linked();
        run("param 1 WhatsAPP 4912345678|Wert ist <x> Grad", "values 1 |23.5", "values 1 1|");
        // A "1" in the first field makes the link go to the host as message 132. The second field,
        // 23.5, replaces <x>, and spaces become %20, including the trailing one.
        assertEquals("https://wa.me/4912345678?text=Wert%20ist%2023.5%20Grad%20", toHost(132).get(0).obj.toString());
        // Main-looper time has to pass before the GET /WhatsApp request is made.
        advance(3);
        awaitReached("http: GET /WhatsApp");
    }

    @Test
    public void sendHttpRequestDPT1() throws Exception {
        linked();
        // Each value field maps to its own query name: field one sends licht=1 and field two sends
        // pumpe=0.
        run("param 1 sendHttpRequestDPT1 http://127.0.0.1:8765|knx|licht|pumpe", "values 1 1|0");
        awaitReached("http: GET /knx/?licht=1");
        awaitReached("http: GET /knx/?pumpe=0");
    }

    @Test
    public void sendHttpRequestDPT9() throws Exception {
        linked();
        run("param 1 sendHttpRequestDPT9 http://127.0.0.1:8765|knx|temperatur", "values 1 21.75");
        awaitReached("http: GET /knx/?temperatur=21.75");
    }

    @Test
    public void sendHttpRequestDPT5x100() throws Exception {
        linked();
        // The byte value is scaled to percent: 128 × 100 / 255 = 50.2, which is sent as 50.
        run("param 1 sendHttpRequestDPT5x100 http://127.0.0.1:8765|knx|dimmer", "values 1 128");
        awaitReached("http: GET /knx/?dimmer=50");
    }
}
