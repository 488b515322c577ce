/*
 * Stand-in for the watchdog app (com.sytavik.sytavik_watchdog, service Service_WatchDog). Not the
 * real watchdog: it serves a Messenger binder, prints what arrives, and sends its request (1004) and
 * its timer start (100) to the app's WatchDog when told. The Player installs it as a package with
 * a launcher activity so that the app can open it.
 */
package stubs;

import android.content.ComponentName;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class WatchDogStandIn {

    public static final String PACKAGE = "com.sytavik.sytavik_watchdog";
    public static final ComponentName COMPONENT = new ComponentName(PACKAGE, PACKAGE + ".Service_WatchDog");
    public static final ComponentName LAUNCHER = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");

    public final List<Message> received = new ArrayList<>();
    private final Messenger own;
    private Messenger client;

    public WatchDogStandIn(Consumer<String> out) {
        own = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            received.add(Message.obtain(msg));
            if (msg.replyTo != null)
                client = msg.replyTo;
            out.accept("watchdog <- " + HostStandIn.describe(msg));
            return true;
        }));
    }

    public IBinder binder() {
        return own.getBinder();
    }

    /** 1004: request, 100: timer start */
    public void send(int what) {
        try {
            client.send(Message.obtain(null, what));
        } catch (RemoteException | NullPointerException e) {
            throw new IllegalStateException("no app has registered with the watchdog", e);
        }
    }
}
