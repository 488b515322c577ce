package com.sytavik.knxpressoutility;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import stubs.Player;

/** Runs the app as the start does, through the Player and the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final List<String> printed = new ArrayList<>();
    protected Player player;

    @Before
    public void startPlayer() throws Exception {
        player = new Player(printed::add);
        // a device without battery, so that no battery dialog stands in the way
        player.battery(false);
    }

    @After
    public void closePlayer() {
        player.close();
    }

    protected void run(String... lines) throws Exception {
        for (String line : lines)
            player.run(line);
    }

    /** the service started from the start screen and the host bound to it, 102 sent */
    protected void linked() throws Exception {
        run("start", "bind");
        advance(1.5);
    }

    /** the main looper's clock only, no real time */
    protected void advance(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
        player.settle();
    }

    /** real time, for the utilities' own threads and the stand-ins */
    protected void await(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            player.settle();
        }
    }

    protected List<Message> toHost(int what) {
        return player.host.received.stream().filter(m -> m.what == what).collect(Collectors.toList());
    }

    /** the values sent to the host (101) for one element's object */
    protected List<String> values(int id, int objekt) {
        return toHost(101).stream().filter(m -> m.arg1 == id && m.arg2 == objekt)
                .map(m -> ((Bundle) m.obj).getString("Objekt_Wert_to_sytaVik")).collect(Collectors.toList());
    }

    protected boolean printedLine(String start) {
        return printed.stream().anyMatch(l -> l.startsWith(start));
    }
}
