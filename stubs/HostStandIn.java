/*
 * Stand-in for the KNX visualisation host app (com.sytavik.sytavik, service Service_externe_Apps).
 * Not the real host: it serves a Messenger binder for ServiceFramework to bind to, binds to the
 * service as the host does, prints every message it receives and sends the messages 100, 108, 120,
 * 123, 126 and 105 in the forms ServiceFramework reads them. It holds no licence: every parameter
 * message (100) is followed by 123.
 */
package stubs;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class HostStandIn {

    public static final ComponentName COMPONENT =
            new ComponentName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");

    /** every message that reached the host, copied */
    public final List<Message> received = new ArrayList<>();
    private final Messenger own;
    private Messenger service;
    private String loggerLevel = "INFO";

    public HostStandIn(Consumer<String> out) {
        own = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            received.add(Message.obtain(msg));
            out.accept("host <- " + describe(msg));
            return true;
        }));
    }

    public IBinder binder() {
        return own.getBinder();
    }

    /** the host's side of onBind: keeps the service's messenger */
    public void connected(IBinder binder) {
        service = new Messenger(binder);
    }

    public void param(int id, String geraet, String[] parameter) {
        Bundle data = new Bundle();
        data.putInt("Element_ID", id);
        data.putString("Geraet", geraet);
        data.putStringArray("Parameter", parameter);
        data.putInt("Element_Name_ID", 1000 + id);
        data.putString("Logger_Level", loggerLevel);
        send(Message.obtain(null, 100, data));
        // no licence
        send(Message.obtain(null, 123));
    }

    /** an empty field is "not updated" */
    public void values(int id, String[] fields) {
        boolean[] updated = new boolean[fields.length];
        for (int i = 0; i < fields.length; i++)
            updated[i] = !fields[i].isEmpty();
        Bundle data = new Bundle();
        data.putInt("Element_ID", id);
        data.putStringArray("Objekt_Wert_from_sytaVik", fields);
        data.putBooleanArray("Objekt_update_from_sytaVik", updated);
        send(Message.obtain(null, 108, data));
    }

    public void loglevel(String level) {
        loggerLevel = level;
        Bundle data = new Bundle();
        data.putString("Logger_Level", level);
        send(Message.obtain(null, 126, data));
    }

    public void send(int what) {
        send(Message.obtain(null, what));
    }

    private void send(Message msg) {
        try {
            msg.replyTo = own;
            service.send(msg);
        } catch (RemoteException | NullPointerException e) {
            throw new IllegalStateException("host is not bound to the service", e);
        }
    }

    public static String describe(Message msg) {
        StringBuilder s = new StringBuilder("what=" + msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2);
        if (msg.obj instanceof Bundle) {
            Bundle b = (Bundle) msg.obj;
            for (String key : new java.util.TreeSet<>(b.keySet())) {
                Object v = b.get(key);
                if (v instanceof Object[]) v = java.util.Arrays.toString((Object[]) v);
                else if (v instanceof int[]) v = java.util.Arrays.toString((int[]) v);
                s.append(' ').append(key.trim()).append('=').append(v);
            }
        } else if (msg.obj != null) {
            s.append(" obj=").append(msg.obj);
        }
        return s.toString();
    }
}
