/*
 * The start (see README): runs the app under Robolectric and plays the scenario file named by
 * -Dscenario with the stand-ins of this folder.
 */
package stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
// the JDK's own TLS, so that the HTTPS stand-ins and the app's clients can meet
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Start {

    @Test
    public void play() throws Exception {
        try (Player player = new Player(System.out::println)) {
            player.play(Files.readAllLines(Path.of(System.getProperty("scenario"))));
        }
    }
}
