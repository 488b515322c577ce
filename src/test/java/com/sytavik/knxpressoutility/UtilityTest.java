/*
 * Each test links the host and sets up one utility with "param id type fields". It then sends
 * "values id" lines whose pipe-separated fields map to object numbers in order, where an empty
 * field is not updated. The test reads back the strings sent to the host in 101 per id and object.
 * Tests that call stop and linked again check what a UUID keeps across a service restart.
 */
package com.sytavik.knxpressoutility;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;

import java.time.LocalTime;
import java.util.Collections;
import java.util.List;

/** Utilities created by message 100 and fed by 108 through ServiceFramework, as the host does. */
public class UtilityTest extends AppTest {

    /**
     * MaxMin sends this value before any reading and after a reset, and reads it back from storage
     * unchanged.
     */
    private static final String MARKER = "670760.96";

    /**
     * null stands for "nothing sent", so an empty object fails against any expected value.
     */
    private void last(int id, int objekt, String expected) {
        List<String> v = values(id, objekt);
        assertEquals(expected, v.isEmpty() ? null : v.get(v.size() - 1));
    }

    @Test
    public void maxMin() throws Exception {
        linked();
        run("param 1 MaxMin uuid", "values 1 21.5||", "values 1 19||", "values 1 25||");
        // Readings 21.5, 19 and 25 send a new maximum only when one is exceeded: MARKER, 21.5,
        // 25.0. The 19 raises nothing.
        assertEquals(asList(MARKER, "21.5", "25.0"), values(1, 1));
        // The minimum falls only at 19, so 25 adds nothing: MARKER, 21.5, 19.0.
        assertEquals(asList(MARKER, "21.5", "19.0"), values(1, 2));
        // kept per UUID
        run("param 2 MaxMin uuid");
        // A new element with the same UUID starts from the stored maximum 25.0.
        assertEquals(asList("25.0"), values(2, 1));
    }

    @Test
    public void maxMinResetIsStored() throws Exception {
        linked();
        // A 1 in the fourth field resets both extremes to MARKER.
        run("param 1 MaxMin uuid", "values 1 21.5||", "values 1 |||1");
        last(1, 1, MARKER);
        last(1, 2, MARKER);
        // the same UUID after a restart reads the stored marker back, not its float value
        run("stop");
        linked();
        run("param 2 MaxMin uuid");
        assertEquals(asList(MARKER), values(2, 1));
        assertEquals(asList(MARKER), values(2, 2));
        // After the reset, the first reading 30 becomes both the maximum and the minimum.
        run("values 2 30||");
        last(2, 1, "30.0");
        last(2, 2, "30.0");
    }

    @Test
    public void hvacStatus() throws Exception {
        linked();
        // Input 36 (binary 00100100) gives object 1 "3", object 2 "1" and object 3 "0".
        run("param 1 HVACStatus", "values 1 36");
        last(1, 1, "3");
        last(1, 2, "1");
        last(1, 3, "0");
    }

    @Test
    public void hvacStatusWithoutSingleModeBitSendsFlagsOnly() throws Exception {
        linked();
        // Input 131 (binary 10000011) sends nothing on object 1, only the two flag objects.
        run("param 1 HVACStatus", "values 1 131");
        assertTrue(values(1, 1).isEmpty());
        last(1, 2, "0");
        last(1, 3, "1");
    }

    @Test
    public void timeSave() throws Exception {
        linked();
        // A 1 in the second field stores the current time in milliseconds on object 0. Its digit
        // count equals that of currentTimeMillis.
        run("param 1 TimeSave uuid", "values 1 |1");
        String time = values(1, 0).get(0);
        assertEquals(String.valueOf(System.currentTimeMillis()).length(), time.length());
        run("param 2 TimeSave uuid");
        assertEquals(asList(time), values(2, 0));
        // A 0 clears the stored time and sends "0".
        run("values 1 |0");
        last(1, 0, "0");
    }

    /** a Save utility keeps its values per UUID and sends them again when set up anew */
    private void saveUtility(String geraet, String value) throws Exception {
        linked();
        // Storing the values sends nothing to the host.
        run("param 1 " + geraet + " false|uuid", "values 1 " + value + "||" + value);
        assertTrue(toHost(101).isEmpty());
        // A second element with the same UUID sends the stored values for objects 0 and 2. Object
        // 1 was never updated and sends nothing.
        run("param 2 " + geraet + " false|uuid");
        assertEquals(asList(value), values(2, 0));
        assertEquals(Collections.emptyList(), values(2, 1));
        assertEquals(asList(value), values(2, 2));
    }

    @Test
    public void save1Bit() throws Exception {
        saveUtility("1BitSave", "1");
    }

    @Test
    public void save1Byte() throws Exception {
        saveUtility("1ByteSave", "200");
    }

    @Test
    public void save2Byte() throws Exception {
        saveUtility("2ByteSave", "1234");
    }

    @Test
    public void save4Byte() throws Exception {
        saveUtility("4ByteSave", "123456");
    }

    @Test
    public void saveDPT9() throws Exception {
        saveUtility("DPT9Save", "21.5");
    }

    @Test
    public void saveDPT14() throws Exception {
        saveUtility("DPT14Save", "3.14159");
    }

    @Test
    public void saveSendsZeroOnStartOnlyWhenSwitchedOn() throws Exception {
        linked();
        // With the flag true, element 2 sends "0" on each of its ten objects 0 to 9. Element 1,
        // with false, sends nothing.
        run("param 1 1ByteSave false|a", "param 2 1ByteSave true|b");
        assertTrue(values(1, 0).isEmpty());
        for (int slot = 0; slot < 10; slot++)
            assertEquals(asList("0"), values(2, slot));
    }

    @Test
    public void mask8Bit() throws Exception {
        linked();
        // Mask 0C is 12, binary 1100. 5 & 12 = 4, not zero, so "1" is sent. 3 & 12 = 0, so "0" is
        // sent. 3 & 01 = 1, so "1" is sent.
        run("param 1 8BitMaske 0C", "values 1 5|", "values 1 3|", "param 2 1ByteMaske 01", "values 2 3|");
        assertEquals(asList("1", "0"), values(1, 1));
        assertEquals(asList("1"), values(2, 1));
    }

    @Test
    public void mask16Bit() throws Exception {
        linked();
        // Mask 8000: 40960 (A000) keeps the top bit, giving "1". 16384 (4000) does not, giving
        // "0". Mask 4000 matches 16384, giving "1".
        run("param 1 16BitMaske 8000", "values 1 40960|", "values 1 16384|", "param 2 2ByteMaske 4000", "values 2 16384|");
        assertEquals(asList("1", "0"), values(1, 1));
        assertEquals(asList("1"), values(2, 1));
    }

    @Test
    public void maskNotHexSendsNothing() throws Exception {
        linked();
        // A "0x" prefix or non-hex digits leave the mask unusable, so no 101 is sent at all.
        run("param 1 8BitMaske 0x0C", "values 1 12|", "param 2 16BitMaske zz", "values 2 12|");
        assertTrue(toHost(101).isEmpty());
    }

    @Test
    public void laufzeit() throws Exception {
        linked();
        // With a 1 s interval, a 1 in the first field starts counting. The cyclic send reports the
        // running seconds on object 2.
        run("param 1 Laufzeit 1", "values 1 1|");
        await(() -> values(1, 2).contains("1"));
        // the cyclic send saves the total with the running part, for a restart
        SharedPreferences saved = player.app.getSharedPreferences(player.app.getPackageName() + "_preferences", 0);
        await(() -> saved.getInt("sytaVik_LaufzetiSave1", 0) >= 1);
        assertTrue(saved.getInt("sytaVik_LaufzetiSave1", 0) >= 1);
        // the cyclic sending has begun
        Thread.sleep(300);
        // Switching off and then resetting reports the total on object 3 and sends "0" on object
        // 2.
        run("values 1 0|", "values 1 |1");
        assertTrue(Integer.parseInt(values(1, 3).get(0)) >= 1);
        last(1, 2, "0");
        // the reset clears the last sent total: the next run sends after one interval
        run("values 1 1|");
        Thread.sleep(1500);
        player.settle();
        last(1, 2, "1");
    }

    @Test
    public void laufzeitCountsOnlyWhileOn() throws Exception {
        linked();
        // the state 0 the host sends at set-up adds nothing
        run("param 1 Laufzeit 60", "values 1 0|", "values 1 |1");
        assertEquals(asList("0"), values(1, 3));
        // a repeated 1 keeps the seconds counted so far
        run("values 1 1|");
        Thread.sleep(1100);
        // The second 1 does not restart the count, and the second 0 adds nothing. About 1.1 s
        // gives a total of "1".
        run("values 1 1|", "values 1 0|", "values 1 0|", "values 1 |1");
        assertEquals(asList("0", "1"), values(1, 3));
    }

    @Test
    public void laufzeitKeepsRunningPartAtServiceEnd() throws Exception {
        linked();
        // Stopping the service while the count runs keeps the 1 s counted so far. The reset after
        // the restart reports it.
        run("param 1 Laufzeit 60", "values 1 1|");
        Thread.sleep(1100);
        run("stop");
        linked();
        run("param 1 Laufzeit 60", "values 1 |1");
        assertEquals(asList("1"), values(1, 3));
    }

    @Test
    public void laufzeitResetWhileRunningCountsFromReset() throws Exception {
        linked();
        run("param 1 Laufzeit 1", "values 1 1|");
        // The test waits until two cyclic seconds have been sent and notes how many values object
        // 2 holds.
        await(() -> values(1, 2).contains("2"));
        int sent = values(1, 2).size();
        run("values 1 |1");
        // the total before the reset holds the running count
        assertTrue(Integer.parseInt(values(1, 3).get(0)) >= 2);
        // the reset's "0", then the next cyclic value
        await(() -> values(1, 2).size() >= sent + 2);
        // After the reset's "0", counting starts from the reset, so the next cyclic value is at
        // most 1.
        assertTrue(Integer.parseInt(values(1, 2).get(sent + 1)) <= 1);
    }

    private void counter(String geraet, String first, String second, String difference) throws Exception {
        linked();
        // A counter reports the difference between two readings after its ticks, on object 1.
        run("param 1 " + geraet + " uuid", "values 1 " + first, "tick 1", "values 1 " + second, "tick 1");
        assertEquals(asList(difference), values(1, 1));
    }

    @Test
    public void counterDPT9() throws Exception {
        // A comma is read as a decimal point: 103 − 100.5 = 2.5.
        counter("ZaehlerDPT9", "100,5", "103", "2.5");
    }

    @Test
    public void counterDPT12() throws Exception {
        // 1250 − 1000 = 250.0
        counter("ZaehlerDPT12", "1000", "1250", "250.0");
    }

    @Test
    public void counterDPT14() throws Exception {
        // 0.75 − 0.5 = 0.25
        counter("ZaehlerDPT14", "0.5", "0.75", "0.25");
    }

    @Test
    public void counterFirstTickSendsNothingAndHourStepSendsDifference() throws Exception {
        linked();
        run("param 1 ZaehlerDPT9 uuid");
        // the first tick comes at the clock's minute m, so the hour steps come at ticks 61 - m and 121 - m
        while (LocalTime.now().getSecond() >= 58)
            Thread.sleep(100);
        // Waiting past second 58 keeps the minute from changing during setup. At minute 20, for
        // example, the hour steps fall at ticks 41 and 101.
        int secondHourStep = 121 - LocalTime.now().getMinute();
        for (int minute = 1; minute <= secondHourStep; minute++) {
            // Nothing reaches object 2 before the second hour step, and object 1 holds one
            // difference per tick after the first.
            assertTrue(values(1, 2).isEmpty());
            // Sending the minute as the reading makes the counter equal the tick number.
            run("values 1 " + minute, "tick 1");
            assertEquals(minute - 1, values(1, 1).size());
            // Heartbeats keep the service alive through up to 120 ticks.
            run("heartbeat");
        }
        // the first hour step only takes its snapshot
        assertEquals(asList("60.0"), values(1, 2));
    }
}
