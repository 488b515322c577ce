/*
 * The start: plays a scenario under Robolectric and does what Android, the host app and the
 * watchdog app would do, and no more. Android's part: launches MainActivity as the launcher does
 * (with the sticky battery broadcast a device has), answers the permission request, creates and
 * starts ServiceFramework with the intent the activity started and hands it every later
 * started-service intent, launches the activities the app starts, binds the host to the service,
 * serves the host's and the watchdog's components each with its own binder, sends time ticks and
 * runs the main looper. It prints every message that reaches the host or the watchdog, toasts,
 * notifications, dialogs, the start screen's texts and started activities and services.
 * Scenario lines: see README.md.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.sytavik.knxpressoutility.MainActivity;
import com.sytavik.knxpressoutility.R;
import com.sytavik.knxpressoutility.ServiceFramework;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class Player implements AutoCloseable {

    /** thrown where the app ends its process */
    public static class ProcessExit extends SecurityException {
        ProcessExit(int status) {
            super("System.exit(" + status + ")");
        }
    }

    private static volatile boolean trapExit;

    static {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // An exit from the app throws ProcessExit here instead of ending the JVM, so play
                // prints it and stops reading lines, where Android would end the process.
                if (trapExit)
                    throw new ProcessExit(status);
            }
        });
    }

    private final Consumer<String> out;
    public final Application app;
    public final HostStandIn host;
    public final WatchDogStandIn watchDog;
    public final OutsideStandIns outside;
    public ServiceController<ServiceFramework> service;
    public final List<ActivityController<MainActivity>> activities = new ArrayList<>();
    private int startId;
    private int toasts;
    private AlertDialog dialog;
    private List<String> notifications = new ArrayList<>();

    public Player(Consumer<String> out) throws Exception {
        this.out = out;
        trapExit = true;
        app = RuntimeEnvironment.getApplication();
        host = new HostStandIn(out);
        watchDog = new WatchDogStandIn(out);
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(HostStandIn.COMPONENT), HostStandIn.COMPONENT, host.binder());
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(WatchDogStandIn.COMPONENT), WatchDogStandIn.COMPONENT, watchDog.binder());

        // the watchdog app is installed with a launcher activity
        PackageInfo watchDogApp = new PackageInfo();
        watchDogApp.packageName = WatchDogStandIn.PACKAGE;
        watchDogApp.applicationInfo = new ApplicationInfo();
        watchDogApp.applicationInfo.packageName = WatchDogStandIn.PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(watchDogApp);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(WatchDogStandIn.LAUNCHER);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(WatchDogStandIn.LAUNCHER, launcher);

        // the sticky battery broadcast every device has
        battery(true);
        outside = new OutsideStandIns(out);
    }

    public void battery(boolean present) {
        // The level is fixed at 80 and no scale is sent, unlike a device, whose sticky battery
        // broadcast carries the current level and EXTRA_SCALE.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, present).putExtra(BatteryManager.EXTRA_LEVEL, 80));
    }

    /** the end of the run: the process goes, and the service with it */
    @Override
    public void close() {
        trapExit = false;
        outside.close();
        if (service != null)
            service.destroy();
    }

    public void play(List<String> lines) throws Exception {
        for (String line : lines) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty())
                continue;
            out.accept("> " + line);
            try {
                run(line);
            } catch (ProcessExit e) {
                out.accept("process ends: " + e.getMessage());
                return;
            }
        }
    }

    public void run(String line) throws Exception {
        String[] w = line.split("\\s+", 4);
        switch (w[0]) {
            case "start":
                launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), true);
                break;
            case "intent": {
                String[] kv = w[1].split("=", 2);
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                if (kv[0].equals("profile"))
                    intent.putExtra("profile", Process.myUserHandle());
                else
                    intent.putExtra(kv[0], kv[1]);
                launch(intent, true);
                break;
            }
            case "bind":
                // onBind is called directly and its binder is handed to the host, with no
                // ServiceConnection and no bind through the system, unlike Android's bindService.
                host.connected(service.get().onBind(new Intent().putExtra("extern", "sytaVik")));
                break;
            case "param":
                host.param(Integer.parseInt(w[1]), w[2], fields(w.length > 3 ? w[3] : ""));
                break;
            case "values":
                host.values(Integer.parseInt(w[1]), fields(w[2]));
                break;
            case "heartbeat":
                host.send(120);
                break;
            case "loglevel":
                host.loglevel(w[1]);
                break;
            case "stop":
                host.send(105);
                break;
            case "watchdog-request":
                watchDog.send(1004);
                break;
            case "watchdog-timer":
                watchDog.send(100);
                break;
            case "action":
                app.startService(new Intent(app, ServiceFramework.class).setAction(w[1]));
                break;
            case "tap":
                notification(333).contentIntent.send();
                break;
            case "dialog-ok":
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            case "downloads":
                downloads();
                break;
            case "tick":
                for (int i = 0; i < Integer.parseInt(w[1]); i++) {
                    // Each broadcast goes out at once, with no minute passing on the clock, unlike
                    // Android, which sends a time tick once a minute.
                    app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
                    settle();
                }
                break;
            case "wait":
                for (long ms = 0; ms < Double.parseDouble(w[1]) * 1000; ms += 100) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    settle();
                }
                break;
            case "sensor":
                outside.sensor(w[1], w[2], w[3]);
                break;
            case "telegram-chat":
                outside.telegramChat(w[1]);
                break;
            default:
                throw new IllegalArgumentException("unknown scenario line: " + line);
        }
        settle();
    }

    private static String[] fields(String s) {
        return s.split("\\|", -1);
    }

    public Notification notification(int id) {
        for (StatusBarNotification n : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications())
            if (n.getId() == id)
                return n.getNotification();
        return null;
    }

    private void launch(Intent intent, boolean byLauncher) {
        intent.setComponent(new ComponentName(app, MainActivity.class));
        if (byLauncher)
            out.accept("activity started: " + intent + " " + intent.getExtras());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activities.add(controller);
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // a finished activity gets no answer
        if (request != null && !controller.get().isFinishing()) {
            // Every requested permission is granted and every result stays 0, PERMISSION_GRANTED,
            // unlike Android, where the user may deny; an empty permission name is not granted yet
            // is still reported as granted.
            int[] results = new int[request.requestedPermissions.length];
            for (String permission : request.requestedPermissions)
                if (!permission.isEmpty())
                    shadowOf(app).grantPermissions(permission);
            out.accept("permissions granted: " + Arrays.toString(request.requestedPermissions));
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        MainActivity a = controller.get();
        out.accept("start screen: \"" + text(a, R.id.textViewStartScreen) + "\" \"" + text(a, R.id.textViewStartNurSytavik)
                + "\" \"" + text(a, R.id.textViewVersion) + "\"");
    }

    private static CharSequence text(MainActivity a, int id) {
        TextView v = a.findViewById(id);
        return v == null ? "" : v.getText();
    }

    /** runs the main looper and does Android's part until nothing is left to do, then reports */
    public void settle() {
        ShadowApplication shadowApp = shadowOf(app);
        boolean more = true;
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                more = true;
                startService(intent);
            }
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                more = true;
                out.accept("activity started: " + intent + " " + intent.getExtras());
                // Only MainActivity is launched; other activities, such as the watchdog's
                // launcher, are only printed, unlike Android, which would open them.
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName()))
                    launch(intent, false);
            }
            for (ActivityController<MainActivity> c : new ArrayList<>(activities)) {
                if (c.get().isFinishing()) {
                    more = true;
                    activities.remove(c);
                    out.accept("start screen closed");
                    c.pause().stop().destroy();
                }
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                more = true;
                out.accept("service stopped");
                service.destroy();
                service = null;
            }
        }
        report();
    }

    private void startService(Intent intent) {
        out.accept("service intent: " + intent + " " + intent.getExtras());
        // Intents for other services are printed and dropped, unlike Android, which would start
        // the named service.
        if (!ServiceFramework.class.getName().equals(intent.getComponent().getClassName()))
            return;
        if (service == null)
            service = Robolectric.buildService(ServiceFramework.class, intent).create().startCommand(0, ++startId);
        else
            service.get().onStartCommand(intent, 0, ++startId);
    }

    private void report() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.accept("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest != null && latest != dialog) {
            dialog = latest;
            out.accept("dialog: " + shadowOf(latest).getTitle() + " | " + shadowOf(latest).getMessage());
        }
        List<String> now = new ArrayList<>();
        for (StatusBarNotification n : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            Notification notification = n.getNotification();
            StringBuilder s = new StringBuilder("notification " + n.getId() + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (notification.actions != null)
                for (Notification.Action action : notification.actions)
                    s.append(" [").append(action.title).append(']');
            s.append(" colour #").append(Integer.toHexString(notification.color));
            now.add(s.toString());
        }
        for (String s : now)
            if (!notifications.contains(s))
                out.accept(s);
        if (now.isEmpty() && !notifications.isEmpty())
            out.accept("notifications cleared");
        notifications = now;
    }

    private void downloads() throws Exception {
        try (Cursor c = app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                long size = 0;
                try (InputStream in = app.getContentResolver().openInputStream(
                        android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                    size = in.readAllBytes().length;
                }
                out.accept("download: " + c.getString(1) + " " + size + " bytes");
            }
        }
    }
}
