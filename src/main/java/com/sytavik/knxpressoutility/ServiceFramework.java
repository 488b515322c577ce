/*
 * Runs an Android service that hosts utility objects on behalf of the sytaVik app. It binds to
 * sytaVik's Service_externe_Apps and exchanges Messenger messages with it over one main-looper
 * handler. Each parameter message creates a utility of the requested kind, adds it to a per-type
 * list and reports its object names, types and flags back. Later value updates are routed by
 * element ID to the matching utility, and values posted back onto the shared handler are forwarded
 * to sytaVik. Delayed self-messages drive the lifecycle: the service stops itself when parameters
 * or signs of life stop arriving, sends watchdog messages and binds a WatchDog. A foreground
 * notification offers a log-copy button, and beende_Service does all teardown in one place.
 */
package com.sytavik.knxpressoutility;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.sytavik.knxpressoutility.WatchDog.WatchDog;
import com.sytavik.knxpressoutility.utilitys.MinuteReceiver;
import com.sytavik.knxpressoutility.utilitys.Utility_16BitMaske;
import com.sytavik.knxpressoutility.utilitys.Utility_1BitSave;
import com.sytavik.knxpressoutility.utilitys.Utility_1ByteSave;
import com.sytavik.knxpressoutility.utilitys.Utility_2ByteSave;
import com.sytavik.knxpressoutility.utilitys.Utility_4ByteSave;
import com.sytavik.knxpressoutility.utilitys.Utility_8BitMaske;
import com.sytavik.knxpressoutility.utilitys.Utility_DPT14Save;
import com.sytavik.knxpressoutility.utilitys.Utility_DPT9Save;
import com.sytavik.knxpressoutility.utilitys.Utility_HVAC_Status;
import com.sytavik.knxpressoutility.utilitys.Utility_Laufzeit;
import com.sytavik.knxpressoutility.utilitys.Utility_MaxMin;
import com.sytavik.knxpressoutility.utilitys.Utility_OpenCO2Mini;
import com.sytavik.knxpressoutility.utilitys.Utility_PushOver;
import com.sytavik.knxpressoutility.utilitys.Utility_Telegram;
import com.sytavik.knxpressoutility.utilitys.Utility_TimeSave;
import com.sytavik.knxpressoutility.utilitys.Utility_WhatsApp;
import com.sytavik.knxpressoutility.utilitys.Utility_Zaehler_DPT12;
import com.sytavik.knxpressoutility.utilitys.Utility_Zaehler_DPT14;
import com.sytavik.knxpressoutility.utilitys.Utility_Zaehler_DPT9;
import com.sytavik.knxpressoutility.utilitys.Utility_sendHttpRequestDPT1;
import com.sytavik.knxpressoutility.utilitys.Utility_sendHttpRequestDPT5_100;
import com.sytavik.knxpressoutility.utilitys.Utility_sendHttpRequestDPT9;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Bound and started service. onCreate binds outward to sytaVik and arms the timeout messages.
 * onStartCommand handles the notification actions. onBind hands sytaVik this service's own
 * Messenger. All incoming traffic ends up in IncomingHandler.handleMessage on the main thread.
 */
public class ServiceFramework extends Service {
    /**
     * Log prefix with a trailing " : ", so "{}onCreate" renders as the class name followed by " :
     * onCreate".
     */
    private final String TAG = this.getClass().getName() + " : ";
    /**
     * Fully qualified class name. It is sent to sytaVik as "Service_Name" both in the bind extras
     * and in the message 102 bundle.
     */
    private final String NameService = this.getClass().getName();
    /**
     * Filled only by the start-foreground action from the "VERSION" extra, or "unknown" when the
     * intent has no extras. It is read by showNotification for the title, so it must be set before
     * the notification is built.
     */
    private String version = "";
    /**
     * Created in onCreate. It is bound 25 s later through message 1201 and released in
     * beende_Service by abmelden.
     */
    private WatchDog watchDog;
    /**
     * Outgoing channel to sytaVik. It is set in onServiceConnected and cleared on disconnect or
     * binding death. While it is null, send_to_sytaVik only logs and drops the message.
     */
    private Messenger messenger_sytaVik;
    /**
     * Element ID carried as arg1 of every watchdog message 119. It stays -1 until the first
     * parameter message that has a non-null "Parameter" array, and after that it never changes,
     * even when more elements are added.
     */
    private int idForWatschDog = -1;

    /**
     * Builder for the foreground notification with ID 333. It is created only in showNotification.
     * setColorTextFromNotification and case 123 change and rebuild it, so they rely on the start
     * action having run first.
     */
    public NotificationCompat.Builder m_builder;

    /**
     * Static flag that other classes can poll. It is true from onCreate until onDestroy; volatile
     * makes the write visible across threads.
     */
    public static volatile boolean isRunning = false;

    /**
     * One list per utility kind. Case 100 appends to them, case 108 searches them by get_ID, case
     * 123 trims them, and beende_Service stops the Laufzeit and OpenCO2Mini entries. All of this
     * happens on the main-looper handler, so the lists are touched from one thread here.
     */
    public final List<Utility_1BitSave> l_utility_1BitSave = new ArrayList<>();
    public final List<Utility_1ByteSave> l_utility_1ByteSave = new ArrayList<>();
    public final List<Utility_2ByteSave> l_utility_2ByteSave = new ArrayList<>();
    public final List<Utility_4ByteSave> l_utility_4ByteSave = new ArrayList<>();
    public final List<Utility_DPT9Save> l_utility_DPT9Save = new ArrayList<>();
    public final List<Utility_DPT14Save> l_utility_DPT14Save = new ArrayList<>();

    public final List<Utility_sendHttpRequestDPT1> l_utility_sendHttpRequestDPT1 = new ArrayList<>();
    public final List<Utility_sendHttpRequestDPT5_100> l_utility_sendHttpRequestDPT5_100 = new ArrayList<>();
    public final List<Utility_sendHttpRequestDPT9> l_utility_sendHttpRequestDPT9 = new ArrayList<>();

    public final List<Utility_TimeSave> l_utility_TimeSave = new ArrayList<>();
    public final List<Utility_WhatsApp> l_utility_WhatsApp = new ArrayList<>();
    public final List<Utility_PushOver> l_utility_PushOver = new ArrayList<>();
    public final List<Utility_Telegram> l_utility_Telegram= new ArrayList<>();
    public final List<Utility_OpenCO2Mini> l_utility_OpenCO2Mini = new ArrayList<>();
    public final List<Utility_MaxMin> l_utility_MaxMin = new ArrayList<>();
    public final List<Utility_HVAC_Status> l_utility_HVAC_Status = new ArrayList<>();
    public final List<Utility_8BitMaske> l_utility_8Bit_Maske = new ArrayList<>();
    public final List<Utility_16BitMaske> l_utility_16Bit_Maske = new ArrayList<>();
    public final List<Utility_Laufzeit> l_utility_Laufzeit = new ArrayList<>();
    public final List<Utility_Zaehler_DPT9> l_utility_Zaehler_DPT9 = new ArrayList<>();
    public final List<Utility_Zaehler_DPT12> l_utility_Zaehler_DPT12 = new ArrayList<>();
    public final List<Utility_Zaehler_DPT14> l_utility_Zaehler_DPT14 = new ArrayList<>();

    /**
     * Single message queue on the main looper. It is used both for messages from sytaVik and for
     * delayed self-messages (1000, 1001, 1002, 1005, 1201, 1202). Utilities that are given it in
     * their constructor can post onto the same queue. beende_Service sets it to null.
     */
    private Handler handler =new  Handler(Looper.getMainLooper(),new IncomingHandler());
    /**
     * Messenger that wraps handler. Its binder is returned from onBind, and it is attached as
     * replyTo on every outgoing message, so sytaVik's messages reach IncomingHandler.
     */
    private Messenger messenger = new Messenger(handler);

    /**
     * One connection object, used for bindService in bind_to_Service and for every unbindService
     * call, so binding and unbinding refer to the same instance.
     */
    private final ServiceConnection connection= new RemoteServiceConnection();

    /**
     * Created at most once, by instanziereMinuteReceiver, when the first counter utility appears.
     * Its being non-null tells beende_Service that it must be unregistered.
     */
    private MinuteReceiver minuteReceiver;

    /**
     * Exposes the shared handler. It returns null once beende_Service has run.
     */
    public Handler get_Handler(){
        return handler;
    }

    /**
     * Sets isRunning, creates the WatchDog and notification channel, and then tries to bind to
     * sytaVik. The self-shutdown timers are armed only when the bind call succeeds. Without them,
     * the only exit is the activity started by intentToActivty.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;

        // Falls back to android.util.Log when the application logger is not yet available. Later
        // code in this method and in the class calls MainApplication.Logger without this check.
        if (MainApplication.Logger != null) {
            MainApplication.Logger.info("{}onCreate", TAG);
        } else {
            Log.i(TAG, "onCreate (Logger==null)");
        }

        // Created before any timer is armed, because message 1201 calls bind_to_WatchDog on it and
        // beende_Service calls abmelden on it.
        watchDog = new WatchDog(this);

        // The channel must exist before showNotification builds with the same channel ID "sytaVik
        // utility" on API 26 and above.
        createNotificationChannel();
        // an sytaVik und Service verbinden
        if (!bind_to_Service()) {

            // bindService returned false or threw. MainActivity is launched with a flag saying no
            // sytaVik is present, and the service is not stopped here.
            intentToActivty(MainActivity.Start_durch_kein_sytaVik_vorhanden);
            MainApplication.Logger.error("{}sytaVik nicht vorhanden", TAG);

        } else {
            // ohne Lebenszeichen von sytaVik nach 30 Sekunden beenden
            handler.sendEmptyMessageDelayed(1001, 1000*30);

            // watchdog
            handler.sendEmptyMessageDelayed(1002,1000*10);
            // Timer plan after a successful bind. 1001 at 30 s stops the service unless a 120 sign
            // of life reschedules it. 1002 at 10 s sends the first watchdog message. 1201 at 25 s
            // binds the WatchDog. 1000 at 10 s stops the service unless a parameter message (100)
            // removes it first.
            handler.sendEmptyMessageDelayed(1201,1000*25);
            // ohne Parameter von sytaVik nach 10 Sekunden beenden
            handler.sendEmptyMessageDelayed(1000,10000);
        }
    }
    /**
     * Clears isRunning and logs. Teardown of receivers, bindings and queued messages happens in
     * beende_Service, not here.
     */
    @Override
    public void onDestroy() {
        isRunning = false;
        MainApplication.Logger.info("{}onDestroy", TAG);
    }

    /**
     * Dispatches on the intent action. The start action builds the notification and enters the
     * foreground. The stop action leaves the foreground and tears down. The copy action is sent by
     * the notification button that showNotification creates. Every path returns
     * START_REDELIVER_INTENT.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        MainApplication.Logger.info("{}###onStartCommand falgs: {}", TAG, flags);
        // An intent with no action does nothing except return START_REDELIVER_INTENT.
        if (intent.getAction()!=null) {
            MainApplication.Logger.info("{}###onStartCommand action: {}", TAG, intent.getAction());
            switch (intent.getAction()) {
                case "com.sytavik.sytavik_utility.action.startforeground":
                    MainApplication.Logger.info("{}###Starte Service", TAG);
                    // A missing extras bundle gives "unknown". A bundle without "VERSION" leaves
                    // version null, and the title then reads "V" followed by "null".
                    Bundle  data = intent.getExtras();
                    if (data == null) {
                        version ="unknown";
                    } else {
                        version = data.getString("VERSION");
                    }

                    // showNotification must run first because it assigns m_builder, which is built
                    // here into the notification posted with startForeground ID 333.
                    // setColorTextFromNotification later reuses ID 333 to update it.
                    showNotification();
                    Notification notification = m_builder.build();
                    startForeground(333, notification);
                    break;
                case "com.sytavik.sytavik_utility.action.stopforeground":
                    MainApplication.Logger.info("{}Stop Service", TAG);
                    // Below API 24, the boolean stopForeground(true) also removes the
                    // notification. From API 24 on, STOP_FOREGROUND_DETACH keeps it detached.
                    // beende_Service then calls cancelAll on it anyway.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        stopForeground_KleinerSDK24();
                    } else {
                        stopForeground(Service.STOP_FOREGROUND_DETACH);
                    }
                    // Full teardown, including stopSelf.
                    beende_Service();
                    break;
                case "com.sytavik.sytavik_framework.action.copyLoggerFiles":

                    // Copying only runs on API 29 and above. The button is silenced during the
                    // update that shows the OK text and sets the OK colour, and is then made
                    // audible again. On every API level, message 1005 is posted for 1 s later, so
                    // the button text and green colour are restored even when nothing was copied.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        m_builder.setSilent(true);
                        setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files_OK),ContextCompat.getColor(this, R.color.colorFileTansferPush));
                        m_builder.setSilent(false);

                        // The log directory comes from a system property whose key is a string
                        // resource. Its listFiles result is handed to
                        // Files_sytaVik_PlugIn.copyLoggerFiles.
                        String logPath= System.getProperty(getString(R.string.key_LogHome));
                        File logHome = new File(logPath);
                        Files_sytaVik_PlugIn files_sytaVikPlugIn = new Files_sytaVik_PlugIn(getApplicationContext());
                        files_sytaVikPlugIn.copyLoggerFiles(logHome.listFiles());
                    }
                    // nach 1 Sekunde Farbe und Button-Text zurücksetzen
                    handler.sendEmptyMessageDelayed(1005, 1000);
                    break;

                // Unknown actions are only logged.
                default:
                    MainApplication.Logger.error("{}unbekanntes action: {}", TAG, intent.getAction());
            }
        }
        // If the process is killed, the system recreates the service and delivers the last start
        // intent again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Wrapper around the boolean overload of stopForeground, used only below API 24.
     */
    private void stopForeground_KleinerSDK24() {
        stopForeground(true);
    }

    /**
     * Sets the notification colour and retitles the copy button, then reposts the notification
     * under ID 333. It is called with the OK text when copying and with the normal text by message
     * 1005.
     */
    private void setColorTextFromNotification(String msg, int color){
        m_builder.setColor(color);

        // wenn nötig Button statustext setzen
        for (int i = 0; i < m_builder.mActions.size(); i++) {
            // Matches both the normal and the OK caption, so the same button can flip back and
            // forth. For example, "copy" becomes "OK" on a copy and returns to "copy" one second
            // later. Actions with other titles are left alone.
            if (m_builder.mActions.get(i).title.equals(getString(R.string.notification_text_copy_Logger_Files)) || m_builder.mActions.get(i).title.equals(getString(R.string.notification_text_copy_Logger_Files_OK))) {
                m_builder.mActions.get(i).title = msg;
            }
        }

        // Änderung an Notifiaction übergeben
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // Without POST_NOTIFICATIONS the builder is still changed but nothing is reposted, so the
        // change only shows on a later notify.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(333, m_builder.build());
        }
    }

    /**
     * sytaVik binding to this service. The optional "extern" extra is logged together with the
     * intent details. MainActivity is told the connection exists, a watchdog message is scheduled,
     * and sytaVik receives the Messenger whose messages go to IncomingHandler.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String wer = intent.getStringExtra("extern");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MainApplication.Logger.info("Application onBind  Package: {}  data:{}  Identifier:{} wer:{} xyyx", intent.getPackage(), intent.getDataString(), intent.getIdentifier(), wer);
        } else {
            MainApplication.Logger.info("Application onBind  Package: {}  data:{} wer:{} xyyx", intent.getPackage(), intent.getDataString(), wer);
        }

        // Asks MainActivity, through its extra, to finish because sytaVik is now connected.
        intentToActivty(MainActivity.Start_durch_activity_beenden_weil_mit_sytaVik_verbunden);
        // Sends a watchdog message 10 s after the bind, independent of the one onCreate scheduled.
        handler.sendEmptyMessageDelayed(1002, 10000);


        // Returning the Messenger binder is what lets sytaVik send the what codes handled in
        // IncomingHandler.
        return messenger.getBinder();
    }

    /**
     * Only logs. No timers are rearmed and no state is reset on a rebind.
     */
    @Override
    public void onRebind(Intent intent) {
        MainApplication.Logger.info("Application onRebind");
        if (intent != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MainApplication.Logger.info("Application onRebind  Package: {}  data:{}  Identifier:{}  xyyx", intent.getPackage(), intent.getDataString(), intent.getIdentifier());
            } else {
                MainApplication.Logger.info("Application onRebind  Package: {}  data:{}  xyyx", intent.getPackage(), intent.getDataString());
            }
        } else {
            MainApplication.Logger.info("Application onRebind  ohne  Package  xyyx");
        }

    }

    /**
     * Starts MainActivity with one string extra that tells it why it was opened. It sends a
     * PendingIntent at once instead of calling startActivity.
     */
    private void intentToActivty(String text){
        Intent  i = new Intent(getApplicationContext(), MainActivity.class);
        i.putExtra(MainActivity.BundleServiceFramework, text);
        PendingIntent pendingintent;

        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent and
        // replace its extra with the latest text. FLAG_IMMUTABLE stops the receiver from changing
        // it.
        pendingintent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);



        // CanceledException is only logged, and the activity then does not open.
        try {
            pendingintent.send();
        } catch (PendingIntent.CanceledException e) {
            MainApplication.Logger.warn("PendingIntent.CanceledException {}",e.toString());
        }


    }

    /**
     * Identifies this plug-in to sytaVik by app label, package name and service class name. The
     * same three keys are sent again in message 1202 once connected.
     */
    private Bundle setBundelInfo(){
        // App-, Package- und Service-Name für sytaVik
        Bundle data = new Bundle();
        data.putString("APP_Name", getResources().getString(R.string.app_name));
        data.putString("Package_Name", getPackageName());
        data.putString("Service_Name", NameService);
        return data;
    }


    /**
     * Binds explicitly to sytaVik's Service_externe_Apps. It returns true only when bindService
     * returns true. A false result or any exception returns false, and onCreate treats that as
     * sytaVik being absent.
     */
    public boolean bind_to_Service() {

        Intent intent = new Intent();
        // Explicit package and class name. If sytaVik is not installed, bindService returns false
        // or throws, and both end in the false return.
        intent.setClassName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");
        intent.putExtras(setBundelInfo());

        try {
            // BIND_AUTO_CREATE starts sytaVik's service if it is not running. BIND_ABOVE_CLIENT
            // and BIND_IMPORTANT raise the bound service's priority relative to this one.
            if (bindService(intent,connection, Context.BIND_AUTO_CREATE |   Context.BIND_ABOVE_CLIENT |   Context.BIND_IMPORTANT )) {
                MainApplication.Logger.info(" verbinde mit sytaVik xyyx");
                return true;
            } else {
                MainApplication.Logger.error(" konnte nicht an sytaVik gebunden werden (bindService=false) xyyx");
            }

        } catch (SecurityException e) {
            // A SecurityException arises, for example, when the target is not exported or a
            // required permission is missing. It is logged and falls through to false.
            MainApplication.Logger.error(" SecurityException beim Binden: {} xyyx", String.valueOf(e));
            // Typisch: kein exported, fehlende Signatur-Berechtigung etc.
        } catch (IllegalArgumentException e) {
            MainApplication.Logger.error(" IllegalArgumentException (Klassenname/Visibility?): {} xyyx", String.valueOf(e));
        } catch (Exception e) {
            MainApplication.Logger.error(" Fehler beim Binden: {} xyyx", String.valueOf(e));
        }

        // Reached for a false bindService result and for every caught exception.
        return false;
    }

    /**
     * Callbacks for the outward binding to sytaVik. Connect creates the outgoing Messenger and
     * schedules the identity message. Disconnect drops it. A dead or null binding is treated as a
     * start without sytaVik.
     */
    private class RemoteServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {

            // From here on, send_to_sytaVik can deliver messages.
            messenger_sytaVik = new Messenger(boundService);
            MainApplication.Logger.info("{}Connected an sytaVik", TAG);

            // Sends the app, package and service names (message 1202 becomes 102) one second after
            // the connection is established.
            handler.sendEmptyMessageDelayed(1202, 1000);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Outgoing messages are dropped with a log until a reconnect sets the Messenger again.
            // The service keeps running, and the pending 1001 timeout decides whether it stops.
            messenger_sytaVik = null;
            MainApplication.Logger.info("Disconnected to sytaVik");
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // The binding cannot recover. The user is shown the "only start from sytaVik" toast
            // and the connection is unbound.
            MainApplication.Logger.error("BindingDied to sytaVik");
            wahrscheinlich_vom_Anwender_gestartet();
        }

        @Override
        public void onNullBinding(ComponentName name) {
            // sytaVik's service returned a null binder, so no Messenger can be built. It is
            // handled like a dead binding.
            MainApplication.Logger.error("onNullBinding xyyx");
            wahrscheinlich_vom_Anwender_gestartet();
        }
    }

    /**
     * Main-thread dispatcher for both sytaVik messages and self-posted messages, keyed by
     * msg.what. An outer try/catch logs any exception with its what code, so one bad message never
     * reaches the looper.
     */
    private  class IncomingHandler implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg) {

            // Shared counter. Case 123 runs it across all lists in turn, and case 108 reuses it as
            // an array index. It starts at 0 on every message.
            int i=0;
            try {
                switch (msg.what) {
                    // Stop request from the watchdog path.
                    case 200:
                        MainApplication.Logger.error("{}service soll durch Watschdog beendet werden", TAG);
                        beende_Service();
                        break;
                    // Fires 10 s after onCreate unless case 100 removed it. Starting the service
                    // without sytaVik sending parameters therefore ends with a toast and shutdown.
                    case 1000:
                        MainApplication.Logger.error("{}service darf nur von sytaVik gestartet werden", TAG);
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.TOAST_APP_darf_nur_von_sytaVik_gestartet_werden),Toast.LENGTH_LONG).show();
                        beende_Service();
                        break;
                    // Fires when no 120 sign of life came within the last 30 s, or 32 s after the
                    // last one.
                    case 1001:
                        MainApplication.Logger.error("{}Service beenden da sytaVik nicht meht lebt", TAG);
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.TOAST_APP_beeenden_da_sytaVik_nicht_mehr_lebt),Toast.LENGTH_LONG).show();
                        beende_Service();
                        break;
                    // Stop request from sytaVik.
                    case 105:
                        MainApplication.Logger.info("{}service soll durch sytaVik beendet werden", TAG);
                        beende_Service();
                        break;

                    // Parameter message from sytaVik. msg.obj must be a Bundle with "Parameter"
                    // (string array), "Element_ID" (not -1) and "Geraet" (the device type).
                    // Optional keys are "Logger_Level", which defaults to WARN, and
                    // "Element_Name_ID". Each valid message creates one new utility, even when an
                    // earlier message used the same ID.
                    case 100: {
                        // Parameter von sytaVik: passendes Utility anlegen
                        String app_Geraet = null;
                        // Removed before any checks, so any message 100 cancels the 10 s
                        // no-parameters shutdown, even one that is later rejected.
                        handler.removeMessages(1000);

                        // Parameter
                        String[] s_Telegrammdaten;
                        int id = -1;
                        if (msg.obj != null) {
                            Bundle incomingBundle = (Bundle) msg.obj;
                            // The logger level is applied even when the rest of the bundle is
                            // invalid.
                            MainApplication.setLoggerLevel(incomingBundle.getString("Logger_Level", "WARN"));
                            s_Telegrammdaten = incomingBundle.getStringArray("Parameter");
                            if (s_Telegrammdaten != null) {

                                // The first element ID seen becomes the watchdog ID. If that first
                                // ID is -1, the field stays -1 and a later valid ID can still take
                                // it.
                                id = incomingBundle.getInt("Element_ID", -1);
                                if (idForWatschDog == -1)
                                    idForWatschDog = id;

                                // -1 is the getInt default, so a missing "Element_ID" is rejected
                                // here.
                                if (id != -1) {

                                    MainApplication.setLoggerLevel(incomingBundle.getString("Logger_Level", "WARN"));

                                    app_Geraet = incomingBundle.getString("Geraet");

                                    if (app_Geraet != null) {
                                        // Name des Elements an sytaVik melden
                                        int id_bei_sytaVik_fuer_Name = incomingBundle.getInt("Element_Name_ID", -1);
                                        // When sytaVik supplied a name slot, that slot receives
                                        // the app label plus the raw device string, including any
                                        // prefix, for example "App : 03xMaxMin".
                                        if (id_bei_sytaVik_fuer_Name!=-1)
                                            send_to_sytaVik_info(id_bei_sytaVik_fuer_Name,getString(R.string.app_name) + " : " + app_Geraet);


                                        // Geraet kann mit einem Präfix aus zwei Ziffern und 'x' kommen, dieser wird entfernt
                                        String geraet_typ = removeFirstThreeIfMatch(app_Geraet);


                                        // The switch uses the type after the prefix is removed,
                                        // while the default branch logs the raw value. Type names
                                        // are case-sensitive, so "maxmin" is not matched.
                                        switch (geraet_typ) {
                                            // Every branch follows one sequence: report "OK" on
                                            // the element ID, construct the utility from the
                                            // parameters, add it to its list, send the resolved
                                            // object names with their types and flags (message
                                            // 107), then set the ID that case 108 matches on. "OK"
                                            // goes out before the constructor runs, so a throwing
                                            // constructor is caught only by the outer catch.
                                            case "MaxMin":
                                                send_to_sytaVik_info(id, "OK");
                                                Utility_MaxMin utility_MaxMin = new Utility_MaxMin(s_Telegrammdaten, handler, getApplicationContext());
                                                l_utility_MaxMin.add(utility_MaxMin);

                                                // get_Objekt_Namen yields string resource IDs. They
                                                // are resolved to text in the current locale before
                                                // being sent, so sytaVik receives readable names and
                                                // not resource numbers.
                                                String[] s_Objekt_Names_einmal= new String[utility_MaxMin.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_MaxMin.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_MaxMin.get_Objekt_Namen()[objektindex]);
                                                }
                                                // Names, types and flags go out as parallel arrays
                                                // indexed by object number.
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_MaxMin.get_Objekt_Typen(), utility_MaxMin.get_Objekt_Flags());
                                                // set_ID comes after registration. A message 108 for
                                                // this ID can only arrive after this handler
                                                // returns, because both run on the same looper.
                                                utility_MaxMin.set_ID(id);
                                                break;

                                            // The braces scope this branch's locals.
                                            // s_Objekt_Names_einmal, declared in the MaxMin
                                            // branch, is reused here by assignment.
                                            case "HVACStatus": {
                                                send_to_sytaVik_info(id, "OK");

                                                Utility_HVAC_Status utility_hvac_status = new Utility_HVAC_Status(handler);
                                                l_utility_HVAC_Status.add(utility_hvac_status);

                                                s_Objekt_Names_einmal = new String[utility_hvac_status.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_hvac_status.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_hvac_status.get_Objekt_Namen()[objektindex]);
                                                }
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_hvac_status.get_Objekt_Typen(), utility_hvac_status.get_Objekt_Flags());
                                                utility_hvac_status.set_ID(id);
                                            }
                                            break;
                                            case "Telegram":
                                                send_to_sytaVik_info(id, "OK");
                                                Utility_Telegram utility_telegram = new Utility_Telegram(s_Telegrammdaten);
                                                l_utility_Telegram.add(utility_telegram);

                                                s_Objekt_Names_einmal = new String[utility_telegram.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_telegram.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_telegram.get_Objekt_Namen()[objektindex]);
                                                }

                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_telegram.get_Objekt_Typen(), utility_telegram.get_Objekt_Flags());
                                                utility_telegram.set_ID(id);
                                                break;

                                            case "TimeSave":
                                                send_to_sytaVik_info(id, "OK");
                                                Utility_TimeSave utility_timeSave = new Utility_TimeSave(s_Telegrammdaten, handler, getApplicationContext());
                                                l_utility_TimeSave.add(utility_timeSave);

                                                s_Objekt_Names_einmal = new String[utility_timeSave.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_timeSave.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_timeSave.get_Objekt_Namen()[objektindex]);
                                                }
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_timeSave.get_Objekt_Typen(), utility_timeSave.get_Objekt_Flags());

                                                utility_timeSave.set_ID(id);
                                                break;

                                            case "PushOver":
                                                send_to_sytaVik_info(id, "OK");
                                                Utility_PushOver utility_pushOver = new Utility_PushOver(s_Telegrammdaten);
                                                l_utility_PushOver.add(utility_pushOver);

                                                s_Objekt_Names_einmal = new String[utility_pushOver.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_pushOver.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_pushOver.get_Objekt_Namen()[objektindex]);
                                                }
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_pushOver.get_Objekt_Typen(), utility_pushOver.get_Objekt_Flags());

                                                utility_pushOver.set_ID(id);
                                                break;

                                            case "OpenCO2Mini":
                                                send_to_sytaVik_info(id, "OK");
                                                Utility_OpenCO2Mini utility_openCO2Mini = new Utility_OpenCO2Mini(s_Telegrammdaten, handler);
                                                l_utility_OpenCO2Mini.add(utility_openCO2Mini);

                                                s_Objekt_Names_einmal = new String[utility_openCO2Mini.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_openCO2Mini.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_openCO2Mini.get_Objekt_Namen()[objektindex]);
                                                }
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_openCO2Mini.get_Objekt_Typen(), utility_openCO2Mini.get_Objekt_Flags());

                                                utility_openCO2Mini.set_ID(id);
                                                break;

                                            case "1ByteSave":
                                                send_to_sytaVik_info(id, "OK");
                                                Utility_1ByteSave utility_1ByteSave = new Utility_1ByteSave(s_Telegrammdaten, handler, getApplicationContext());
                                                l_utility_1ByteSave.add(utility_1ByteSave);

                                                s_Objekt_Names_einmal = new String[utility_1ByteSave.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_1ByteSave.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_1ByteSave.get_Objekt_Namen()[objektindex]);
                                                }
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_1ByteSave.get_Objekt_Typen(), utility_1ByteSave.get_Objekt_Flags());

                                                utility_1ByteSave.set_ID(id);
                                                break;

                                            case "2ByteSave":
                                                send_to_sytaVik_info(id, "OK");
                                                Utility_2ByteSave utility_2ByteSave = new Utility_2ByteSave(s_Telegrammdaten, handler, getApplicationContext());
                                                l_utility_2ByteSave.add(utility_2ByteSave);

                                                s_Objekt_Names_einmal = new String[utility_2ByteSave.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_2ByteSave.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_2ByteSave.get_Objekt_Namen()[objektindex]);
                                                }
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_2ByteSave.get_Objekt_Typen(), utility_2ByteSave.get_Objekt_Flags());

                                                utility_2ByteSave.set_ID(id);
                                                break;

                                            case "4ByteSave":
                                                send_to_sytaVik_info(id, "OK");
                                                Utility_4ByteSave utility_4ByteSave = new Utility_4ByteSave(s_Telegrammdaten, handler, getApplicationContext());
                                                l_utility_4ByteSave.add(utility_4ByteSave);

                                                s_Objekt_Names_einmal = new String[utility_4ByteSave.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_4ByteSave.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_4ByteSave.get_Objekt_Namen()[objektindex]);
                                                }
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_4ByteSave.get_Objekt_Typen(), utility_4ByteSave.get_Objekt_Flags());

                                                utility_4ByteSave.set_ID(id);
                                                break;

                                            case "DPT9Save":
                                                send_to_sytaVik_info(id, "OK");
                                                Utility_DPT9Save utility_DPT9Save = new Utility_DPT9Save(s_Telegrammdaten, handler, getApplicationContext());
                                                l_utility_DPT9Save.add(utility_DPT9Save);

                                                s_Objekt_Names_einmal = new String[utility_DPT9Save.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_DPT9Save.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_DPT9Save.get_Objekt_Namen()[objektindex]);
                                                }
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_DPT9Save.get_Objekt_Typen(), utility_DPT9Save.get_Objekt_Flags());

                                                utility_DPT9Save.set_ID(id);
                                                break;

                                            case "DPT14Save":
                                                send_to_sytaVik_info(id, "OK");
                                                Utility_DPT14Save utility_DPT14Save = new Utility_DPT14Save(s_Telegrammdaten, handler, getApplicationContext());
                                                l_utility_DPT14Save.add(utility_DPT14Save);

                                                s_Objekt_Names_einmal = new String[utility_DPT14Save.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_DPT14Save.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_DPT14Save.get_Objekt_Namen()[objektindex]);
                                                }
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_DPT14Save.get_Objekt_Typen(), utility_DPT14Save.get_Objekt_Flags());

                                                utility_DPT14Save.set_ID(id);
                                                break;

                                            // Two type names map to the same 8-bit mask utility.
                                            case "8BitMaske":
                                            case "1ByteMaske":
                                                send_to_sytaVik_info(id, "OK");
                                                Utility_8BitMaske utility_8BitMaske = new Utility_8BitMaske(s_Telegrammdaten, handler);
                                                l_utility_8Bit_Maske.add(utility_8BitMaske);

                                                s_Objekt_Names_einmal = new String[utility_8BitMaske.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_8BitMaske.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_8BitMaske.get_Objekt_Namen()[objektindex]);
                                                }
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_8BitMaske.get_Objekt_Typen(), utility_8BitMaske.get_Objekt_Flags());

                                                utility_8BitMaske.set_ID(id);
                                                break;
                                            case "1BitSave":
                                                send_to_sytaVik_info(id, "OK");
                                                Utility_1BitSave utility_1BitSave = new Utility_1BitSave(s_Telegrammdaten, handler, getApplicationContext());
                                                l_utility_1BitSave.add(utility_1BitSave);

                                                s_Objekt_Names_einmal = new String[utility_1BitSave.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_1BitSave.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_1BitSave.get_Objekt_Namen()[objektindex]);
                                                }
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_1BitSave.get_Objekt_Typen(), utility_1BitSave.get_Objekt_Flags());

                                                utility_1BitSave.set_ID(id);
                                                break;

                                            // Two type names map to the same 16-bit mask utility.
                                            case "16BitMaske":
                                            case "2ByteMaske":
                                                send_to_sytaVik_info(id, "OK");
                                                Utility_16BitMaske utility_16BitMaske = new Utility_16BitMaske(s_Telegrammdaten, handler, getApplicationContext());
                                                l_utility_16Bit_Maske.add(utility_16BitMaske);

                                                s_Objekt_Names_einmal = new String[utility_16BitMaske.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_16BitMaske.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_16BitMaske.get_Objekt_Namen()[objektindex]);
                                                }
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_16BitMaske.get_Objekt_Typen(), utility_16BitMaske.get_Objekt_Flags());

                                                utility_16BitMaske.set_ID(id);
                                                break;

                                            case "Laufzeit":
                                                send_to_sytaVik_info(id, "OK");
                                                // The Laufzeit utility takes its ID through the
                                                // constructor, so there is no set_ID call after
                                                // registration here.
                                                Utility_Laufzeit utility_Laufzeit = new Utility_Laufzeit(s_Telegrammdaten, handler, getApplicationContext(), id);
                                                l_utility_Laufzeit.add(utility_Laufzeit);

                                                s_Objekt_Names_einmal = new String[utility_Laufzeit.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_Laufzeit.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_Laufzeit.get_Objekt_Namen()[objektindex]);
                                                }
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_Laufzeit.get_Objekt_Typen(), utility_Laufzeit.get_Objekt_Flags());

                                                break;



                                            case "ZaehlerDPT9":
                                                send_to_sytaVik_info(id, "OK");
                                                Utility_Zaehler_DPT9 utility_Zaehler_DPT9 = new Utility_Zaehler_DPT9(s_Telegrammdaten, handler, getApplicationContext());
                                                l_utility_Zaehler_DPT9.add(utility_Zaehler_DPT9);

                                                s_Objekt_Names_einmal = new String[utility_Zaehler_DPT9.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_Zaehler_DPT9.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_Zaehler_DPT9.get_Objekt_Namen()[objektindex]);
                                                }
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_Zaehler_DPT9.get_Objekt_Typen(), utility_Zaehler_DPT9.get_Objekt_Flags());

                                                // Every counter type (DPT9, DPT12, DPT14) also makes
                                                // sure the shared minute receiver exists. Only the
                                                // first counter registers it, and later ones reuse
                                                // it.
                                                utility_Zaehler_DPT9.set_ID(id);

                                                // minutenreceiver
                                                instanziereMinuteReceiver();

                                                break;

                                            case "ZaehlerDPT12":
                                                send_to_sytaVik_info(id, "OK");
                                                Utility_Zaehler_DPT12 utility_Zaehler_DPT12 = new Utility_Zaehler_DPT12(s_Telegrammdaten, handler, getApplicationContext());
                                                l_utility_Zaehler_DPT12.add(utility_Zaehler_DPT12);

                                                s_Objekt_Names_einmal = new String[utility_Zaehler_DPT12.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_Zaehler_DPT12.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_Zaehler_DPT12.get_Objekt_Namen()[objektindex]);
                                                }
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_Zaehler_DPT12.get_Objekt_Typen(), utility_Zaehler_DPT12.get_Objekt_Flags());

                                                utility_Zaehler_DPT12.set_ID(id);

                                                // minutenreceiver
                                                instanziereMinuteReceiver();

                                                break;

                                            case "ZaehlerDPT14":
                                                send_to_sytaVik_info(id, "OK");
                                                Utility_Zaehler_DPT14 utility_Zaehler_DPT14 = new Utility_Zaehler_DPT14(s_Telegrammdaten, handler, getApplicationContext());
                                                l_utility_Zaehler_DPT14.add(utility_Zaehler_DPT14);

                                                s_Objekt_Names_einmal = new String[utility_Zaehler_DPT14.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_Zaehler_DPT14.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_Zaehler_DPT14.get_Objekt_Namen()[objektindex]);
                                                }
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_Zaehler_DPT14.get_Objekt_Typen(), utility_Zaehler_DPT14.get_Objekt_Flags());

                                                utility_Zaehler_DPT14.set_ID(id);

                                                // minutenreceiver
                                                instanziereMinuteReceiver();

                                                break;

                                            case "WhatsAPP":
                                                send_to_sytaVik_info(id, "OK");
                                                Utility_WhatsApp utility_WhatsApp = new Utility_WhatsApp(s_Telegrammdaten, handler);
                                                l_utility_WhatsApp.add(utility_WhatsApp);

                                                s_Objekt_Names_einmal = new String[utility_WhatsApp.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_WhatsApp.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_WhatsApp.get_Objekt_Namen()[objektindex]);
                                                }
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_WhatsApp.get_Objekt_Typen(), utility_WhatsApp.get_Objekt_Flags());

                                                utility_WhatsApp.set_ID(id);
                                                break;

                                            case "sendHttpRequestDPT1":
                                                send_to_sytaVik_info(id, "OK");
                                                Utility_sendHttpRequestDPT1 utility_sendHttpRequestDPT1 = new Utility_sendHttpRequestDPT1(s_Telegrammdaten);
                                                l_utility_sendHttpRequestDPT1.add(utility_sendHttpRequestDPT1);

                                                s_Objekt_Names_einmal = new String[utility_sendHttpRequestDPT1.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_sendHttpRequestDPT1.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_sendHttpRequestDPT1.get_Objekt_Namen()[objektindex]);
                                                }
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_sendHttpRequestDPT1.get_Objekt_Typen(), utility_sendHttpRequestDPT1.get_Objekt_Flags());

                                                utility_sendHttpRequestDPT1.set_ID(id);
                                                break;

                                            case "sendHttpRequestDPT9":
                                                send_to_sytaVik_info(id, "OK");
                                                Utility_sendHttpRequestDPT9 utility_sendHttpRequestDPT9 = new Utility_sendHttpRequestDPT9(s_Telegrammdaten);
                                                l_utility_sendHttpRequestDPT9.add(utility_sendHttpRequestDPT9);

                                                s_Objekt_Names_einmal = new String[utility_sendHttpRequestDPT9.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_sendHttpRequestDPT9.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_sendHttpRequestDPT9.get_Objekt_Namen()[objektindex]);
                                                }
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_sendHttpRequestDPT9.get_Objekt_Typen(), utility_sendHttpRequestDPT9.get_Objekt_Flags());

                                                utility_sendHttpRequestDPT9.set_ID(id);
                                                break;

                                            case "sendHttpRequestDPT5x100":
                                                send_to_sytaVik_info(id, "OK");
                                                Utility_sendHttpRequestDPT5_100 utility_sendHttpRequestDPT5_100 = new Utility_sendHttpRequestDPT5_100(s_Telegrammdaten);
                                                l_utility_sendHttpRequestDPT5_100.add(utility_sendHttpRequestDPT5_100);

                                                s_Objekt_Names_einmal = new String[utility_sendHttpRequestDPT5_100.get_Objekt_Namen().length];

                                                for (int objektindex = 0; objektindex < utility_sendHttpRequestDPT5_100.get_Objekt_Namen().length; objektindex++) {
                                                    s_Objekt_Names_einmal[objektindex] = getResources().getString(utility_sendHttpRequestDPT5_100.get_Objekt_Namen()[objektindex]);
                                                }
                                                send_to_sytaVik_set_Objektname(id, s_Objekt_Names_einmal, utility_sendHttpRequestDPT5_100.get_Objekt_Typen(), utility_sendHttpRequestDPT5_100.get_Objekt_Flags());

                                                utility_sendHttpRequestDPT5_100.set_ID(id);
                                                break;

                                            // Unknown type, including the case where only the
                                            // prefix was removed. Nothing is added and sytaVik
                                            // receives no "OK".
                                            default:
                                                MainApplication.Logger.error("{}unbekannt aPP_Name_ggf_Geraet: {}", TAG, app_Geraet);
                                                break;
                                        }
                                    } else {
                                        MainApplication.Logger.error("{}aPP_Name_ggf_Geraet = null", TAG);
                                    }
                                } else {
                                    MainApplication.Logger.error("{}ID ungültig", TAG);
                                }
                            } else {
                                MainApplication.Logger.error("{}Prameter = null", TAG);
                            }
                        } else {
                            // msg.obj was null. Only message 1000 was cancelled, and no utility
                            // was created.
                            MainApplication.Logger.error("{}Message WHAT__sytaVik_____nach_EXTERN_set_Parameter empfangen aber obj", TAG);
                        }
                        break;}
                    // Message that limits the service to ten utilities in total across every list.
                    // i keeps counting from one list into the next, so the first ten in this fixed
                    // list order survive. A notification then shows the no-license text.
                    case 123: {
                        try {
                            MainApplication.Logger.info("{}keine Lizens", TAG);
                            // nur die ersten 10 Objekte über alle Listen behalten

                            for (Iterator<Utility_Zaehler_DPT9> iterator = l_utility_Zaehler_DPT9.iterator(); iterator.hasNext(); ) {
                                Utility_Zaehler_DPT9 value = iterator.next();
                                // Worked case: with 4 DPT9 counters and 8 DPT12 counters, i
                                // reaches 4 after the first loop. The DPT12 entries become 5
                                // through 12, and the 11th and 12th are removed. Every list after
                                // that loses all of its entries.
                                if (++i > 10)
                                    iterator.remove();
                            }
                            // Iterating a copy lets remove() run on the real list without a
                            // ConcurrentModificationException. remove(value) drops the first
                            // element that equals value.
                            for (Utility_Zaehler_DPT12 value : new ArrayList<>(l_utility_Zaehler_DPT12)) {
                                if (++i > 10)
                                    l_utility_Zaehler_DPT12.remove(value);
                            }
                            for (Utility_Zaehler_DPT14 value : new ArrayList<>(l_utility_Zaehler_DPT14)) {
                                if (++i > 10)
                                    l_utility_Zaehler_DPT14.remove(value);
                            }
                            for (Utility_Laufzeit value : new ArrayList<>(l_utility_Laufzeit)) {
                                if (++i > 10)
                                    l_utility_Laufzeit.remove(value);
                            }
                            for (Utility_8BitMaske value : new ArrayList<>(l_utility_8Bit_Maske)) {
                                if (++i > 10)
                                    l_utility_8Bit_Maske.remove(value);
                            }
                            for (Utility_16BitMaske value : new ArrayList<>(l_utility_16Bit_Maske)) {
                                if (++i > 10)
                                    l_utility_16Bit_Maske.remove(value);
                            }
                            for (Utility_HVAC_Status value : new ArrayList<>(l_utility_HVAC_Status)) {
                                if (++i > 10)
                                    l_utility_HVAC_Status.remove(value);
                            }


                            for (Utility_MaxMin value : new ArrayList<>(l_utility_MaxMin)) {
                                if (++i > 10)
                                    l_utility_MaxMin.remove(value);
                            }
                            for (Utility_TimeSave value : new ArrayList<>(l_utility_TimeSave)) {
                                if (++i > 10)
                                    l_utility_TimeSave.remove(value);
                            }

                            for (Utility_1BitSave value : new ArrayList<>(l_utility_1BitSave)) {
                                if (++i > 10)
                                    l_utility_1BitSave.remove(value);
                            }
                            for (Utility_1ByteSave value : new ArrayList<>(l_utility_1ByteSave)) {
                                if (++i > 10)
                                    l_utility_1ByteSave.remove(value);
                            }
                            for (Utility_2ByteSave value : new ArrayList<>(l_utility_2ByteSave)) {
                                if (++i > 10)
                                    l_utility_2ByteSave.remove(value);
                            }
                            for (Utility_4ByteSave value : new ArrayList<>(l_utility_4ByteSave)) {
                                if (++i > 10)
                                    l_utility_4ByteSave.remove(value);
                            }
                            for (Utility_DPT9Save value : new ArrayList<>(l_utility_DPT9Save)) {
                                if (++i > 10)
                                    l_utility_DPT9Save.remove(value);
                            }
                            for (Utility_DPT14Save value : new ArrayList<>(l_utility_DPT14Save)) {
                                if (++i > 10)
                                    l_utility_DPT14Save.remove(value);
                            }

                            for (Utility_WhatsApp value : new ArrayList<>(l_utility_WhatsApp)) {
                                if (++i > 10)
                                    l_utility_WhatsApp.remove(value);
                            }

                            for (Utility_PushOver value : new ArrayList<>(l_utility_PushOver)) {
                                if (++i > 10)
                                    l_utility_PushOver.remove(value);
                            }

                            for (Utility_Telegram value : new ArrayList<>(l_utility_Telegram)) {
                                if (++i > 10)
                                    l_utility_Telegram.remove(value);
                            }

                            for (Utility_OpenCO2Mini value : new ArrayList<>(l_utility_OpenCO2Mini)) {
                                if (++i > 10)
                                    l_utility_OpenCO2Mini.remove(value);
                            }

                            for (Utility_sendHttpRequestDPT1 value : new ArrayList<>(l_utility_sendHttpRequestDPT1)) {
                                if (++i > 10)
                                    l_utility_sendHttpRequestDPT1.remove(value);
                            }
                            for (Utility_sendHttpRequestDPT5_100 value : new ArrayList<>(l_utility_sendHttpRequestDPT5_100)) {
                                if (++i > 10)
                                    l_utility_sendHttpRequestDPT5_100.remove(value);
                            }
                            for (Utility_sendHttpRequestDPT9 value : new ArrayList<>(l_utility_sendHttpRequestDPT9)) {
                                if (++i > 10)
                                    l_utility_sendHttpRequestDPT9.remove(value);
                            }

                            // Meldung absenden
                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                            // Changes m_builder's main text, so this relies on showNotification
                            // having run. Without it, the catch below logs the failure.
                            m_builder.setContentText(getString(R.string.notification_text_Main_no_License));
                            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                                // Posted under ID 0, not 333, so it shows as its own notification,
                                // separate from the foreground one.
                                notificationManager.notify(0, m_builder.build());
                            }

                        } catch (Exception e) {
                            // Catches failures in trimming or notifying so the remaining cases
                            // keep working. Lists trimmed before the failure stay trimmed.
                            MainApplication.Logger.error("{}Feher bei keiner Lizenz e:{}", TAG, e.getMessage());
                        }
                        break;}

                    // Sends watchdog message 119 with idForWatschDog as arg1. It is scheduled from
                    // onCreate, from onBind and after each 120 sign of life.
                    case 1002:{
                        // Watchdog-Telegramm an sytaVik senden
                        send_to_sytaVik(Message.obtain(null, 119, idForWatschDog, 0));
                        break;
                    }
                    // Repeats the identity data of setBundelInfo as message 102. It is scheduled
                    // one second after the connection is made.
                    case 1202:{
                        //Sendet App Name , Package Name und Service Name
                        Bundle data = new Bundle();
                        data.putString("APP_Name", getResources().getString(R.string.app_name));
                        data.putString("Package_Name", getPackageName());
                        data.putString("Service_Name", NameService);
                        send_to_sytaVik(Message.obtain(null,102,data));
                        break;}

                    // Changes the logger level at runtime from the bundle's "Logger_Level". A null
                    // msg.obj throws, and the outer catch logs it.
                    case 126: {
                        Bundle data = (Bundle) msg.obj;
                        String logger_Level = data.getString("Logger_Level");
                        MainApplication.Logger.error("{}Logger Level to Level: {}", TAG, logger_Level);
                        MainApplication.setLoggerLevel(logger_Level);
                        break;}

                    // Sign of life from sytaVik. The pending stop (1001) is replaced with one 32 s
                    // out, and a watchdog message is scheduled for 10 s out. As long as 120
                    // arrives at least every 32 s, the service keeps running.
                    case 120: {
                        // Lebenszeichen von sytaVik: Timeout verlängern
                        handler.removeMessages(1001);

                        // Removing before reposting keeps a single 1001 in the queue, so an
                        // earlier deadline cannot fire in between.
                        handler.sendEmptyMessageDelayed(1001, 32000);

                        // watchdog
                        handler.sendEmptyMessageDelayed(1002, 1000*10);
                        break; }
                    // Binds the separate WatchDog 25 s after a successful onCreate bind.
                    case 1201:{
                        watchDog.bind_to_WatchDog();
                        break;}

                    // Forwards msg.obj unchanged to sytaVik as message 132.
                    case 1203:
                        send_to_sytaVik(Message.obtain(null, 132, msg.obj));
                        break;

                    case 1005:
                        // Farbe und Button-Text der Notification zurücksetzen
                        setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files), ContextCompat.getColor(getApplicationContext(), R.color.colorknXpressoGruen));
                        break;

                    // Accepted so it is not logged as unhandled by the default branch.
                    case 122:
                        // keine Aktion
                        break;

                    // Value update from sytaVik for one element. The string values and their
                    // update flags are normalised, the utility with the matching ID is looked up
                    // in every list, and both arrays go to the first match in a fixed priority
                    // order. Any exception, such as a null msg.obj, is logged by the inner catch.
                    case 108: {
                        String[] objektwerte_from_sytaVik = null;
                        boolean[] objektwerte_flag_update = null;

                        // Element an das die Nachricht gehen soll
                        int id_from_sytaVik;
                        try {
                            // Bundle.getInt with no default returns 0 when "Element_ID" is
                            // missing, so such an update goes to a utility with ID 0 if one
                            // exists.
                            Bundle data_from_sytaVik = (Bundle) msg.obj;
                            // object Werte (und Typen) from sytaVik
                            objektwerte_from_sytaVik = data_from_sytaVik.getStringArray("Objekt_Wert_from_sytaVik");
                            objektwerte_flag_update = data_from_sytaVik.getBooleanArray("Objekt_update_from_sytaVik");
                            id_from_sytaVik = data_from_sytaVik.getInt("Element_ID");

                            // Empty or null value entries become "0", so utilities always get
                            // parseable text. For example, ["", null, "21.5"] becomes ["0", "0",
                            // "21.5"]. The update-flag array is not checked against this array's
                            // length.
                            if (objektwerte_from_sytaVik!=null){
                                // innerhalb von Objektwerte-Array Leere einträge auf 0 stetzen
                                for (i=0; i<objektwerte_from_sytaVik.length; i++)
                                {
                                    // A null entry is tested first so that isEmpty() is never
                                    // called on null.
                                    if (objektwerte_from_sytaVik[i]!=null)
                                    {
                                        if (objektwerte_from_sytaVik[i].isEmpty()){
                                            objektwerte_from_sytaVik[i]="0";
                                        }
                                    }
                                    else
                                    {
                                        objektwerte_from_sytaVik[i]="0";
                                    }
                                }
                            }

                            // suche das utility devojekt das zur Komunikationobjekt_ID passt
                            Utility_Zaehler_DPT9 utility_zaehler_dpt9 = null;
                            // Each lookup keeps the first entry in its list with this ID. The
                            // break here only leaves the for loop, not the switch.
                            for (Iterator<Utility_Zaehler_DPT9> iterator = l_utility_Zaehler_DPT9.iterator(); iterator.hasNext(); ) {
                                Utility_Zaehler_DPT9 value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_zaehler_dpt9 = value;
                                    break;
                                }
                            }

                            Utility_Zaehler_DPT12 utility_zaehler_dpt12 = null;
                            for (Iterator<Utility_Zaehler_DPT12> iterator = l_utility_Zaehler_DPT12.iterator(); iterator.hasNext(); ) {
                                Utility_Zaehler_DPT12 value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_zaehler_dpt12 = value;
                                    break;
                                }
                            }

                            Utility_Zaehler_DPT14 utility_zaehler_dpt14 = null;
                            for (Iterator<Utility_Zaehler_DPT14> iterator = l_utility_Zaehler_DPT14.iterator(); iterator.hasNext(); ) {
                                Utility_Zaehler_DPT14 value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_zaehler_dpt14 = value;
                                    break;
                                }
                            }

                            Utility_Laufzeit utility_laufzeit = null;
                            for (Iterator<Utility_Laufzeit> iterator = l_utility_Laufzeit.iterator(); iterator.hasNext(); ) {
                                Utility_Laufzeit value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_laufzeit = value;
                                    break;
                                }
                            }

                            Utility_8BitMaske utility_8BitMaske = null;
                            for (Iterator<Utility_8BitMaske> iterator = l_utility_8Bit_Maske.iterator(); iterator.hasNext(); ) {
                                Utility_8BitMaske value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_8BitMaske = value;
                                    break;
                                }
                            }

                            Utility_16BitMaske utility_16BitMaske  = null;
                            for (Iterator<Utility_16BitMaske> iterator = l_utility_16Bit_Maske.iterator(); iterator.hasNext(); ) {
                                Utility_16BitMaske value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_16BitMaske = value;
                                    break;
                                }
                            }

                            Utility_HVAC_Status utility_hvac_status  = null;
                            for (Iterator<Utility_HVAC_Status> iterator = l_utility_HVAC_Status.iterator(); iterator.hasNext(); ) {
                                Utility_HVAC_Status value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_hvac_status = value;
                                    break;
                                }
                            }

                            Utility_MaxMin utility_MaxMin  = null;
                            for (Iterator<Utility_MaxMin> iterator = l_utility_MaxMin.iterator(); iterator.hasNext(); ) {
                                Utility_MaxMin value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_MaxMin = value;
                                    break;
                                }
                            }

                            Utility_TimeSave utility_TimeSave  = null;
                            for (Iterator<Utility_TimeSave> iterator = l_utility_TimeSave.iterator(); iterator.hasNext(); ) {
                                Utility_TimeSave value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_TimeSave = value;
                                    break;
                                }
                            }

                            Utility_1BitSave utility_1BitSave  = null;
                            for (Iterator<Utility_1BitSave> iterator = l_utility_1BitSave.iterator(); iterator.hasNext(); ) {
                                Utility_1BitSave value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_1BitSave = value;
                                    break;
                                }
                            }

                            Utility_1ByteSave utility_1ByteSave  = null;
                            for (Iterator<Utility_1ByteSave> iterator = l_utility_1ByteSave.iterator(); iterator.hasNext(); ) {
                                Utility_1ByteSave value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_1ByteSave = value;
                                    break;
                                }
                            }

                            Utility_2ByteSave utility_2ByteSave  = null;
                            for (Iterator<Utility_2ByteSave> iterator = l_utility_2ByteSave.iterator(); iterator.hasNext(); ) {
                                Utility_2ByteSave value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_2ByteSave = value;
                                    break;
                                }
                            }

                            Utility_4ByteSave utility_4ByteSave  = null;
                            for (Iterator<Utility_4ByteSave> iterator = l_utility_4ByteSave.iterator(); iterator.hasNext(); ) {
                                Utility_4ByteSave value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_4ByteSave = value;
                                    break;
                                }
                            }

                            Utility_DPT9Save utility_DPT9Save  = null;
                            for (Iterator<Utility_DPT9Save> iterator = l_utility_DPT9Save.iterator(); iterator.hasNext(); ) {
                                Utility_DPT9Save value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_DPT9Save = value;
                                    break;
                                }
                            }

                            Utility_DPT14Save utility_DPT14Save  = null;
                            for (Iterator<Utility_DPT14Save> iterator = l_utility_DPT14Save.iterator(); iterator.hasNext(); ) {
                                Utility_DPT14Save value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_DPT14Save = value;
                                    break;
                                }
                            }

                            Utility_WhatsApp utility_WhatsApp  = null;
                            for (Iterator<Utility_WhatsApp> iterator = l_utility_WhatsApp.iterator(); iterator.hasNext(); ) {
                                Utility_WhatsApp value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_WhatsApp = value;
                                    break;
                                }
                            }

                            Utility_PushOver utility_PushOver  = null;
                            for (Iterator<Utility_PushOver> iterator = l_utility_PushOver.iterator(); iterator.hasNext(); ) {
                                Utility_PushOver value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_PushOver = value;
                                    break;
                                }
                            }

                            Utility_Telegram utility_Telegram  = null;
                            for (Iterator<Utility_Telegram> iterator = l_utility_Telegram.iterator(); iterator.hasNext(); ) {
                                Utility_Telegram value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_Telegram = value;
                                    break;
                                }
                            }

                            Utility_sendHttpRequestDPT1 utility_SendWWWDPT1  = null;
                            for (Iterator<Utility_sendHttpRequestDPT1> iterator = l_utility_sendHttpRequestDPT1.iterator(); iterator.hasNext(); ) {
                                Utility_sendHttpRequestDPT1 value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_SendWWWDPT1 = value;
                                    break;
                                }
                            }

                            Utility_sendHttpRequestDPT5_100 utility_SendWWWDPT5_100  = null;
                            for (Iterator<Utility_sendHttpRequestDPT5_100> iterator = l_utility_sendHttpRequestDPT5_100.iterator(); iterator.hasNext(); ) {
                                Utility_sendHttpRequestDPT5_100 value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_SendWWWDPT5_100 = value;
                                    break;
                                }
                            }

                            Utility_sendHttpRequestDPT9 utility_SendWWWDPT9  = null;
                            for (Iterator<Utility_sendHttpRequestDPT9> iterator = l_utility_sendHttpRequestDPT9.iterator(); iterator.hasNext(); ) {
                                Utility_sendHttpRequestDPT9 value = iterator.next();
                                if (value.get_ID() == id_from_sytaVik) {
                                    utility_SendWWWDPT9 = value;
                                    break;
                                }
                            }

                            // Both arrays must be present. The first non-null match in this order
                            // is served: MaxMin, HVAC, TimeSave, the Save types, the messaging
                            // utilities, the HTTP senders, the masks, Laufzeit and the counters.
                            // If ID 7 exists both as a TimeSave and as a DPT9 counter, only the
                            // TimeSave receives the values.
                            if (objektwerte_flag_update!=null && objektwerte_from_sytaVik != null )
                            {
                                // Werte an das Gerät mit der empfangenen ID weitergeben
                                if (utility_MaxMin != null) {
                                    // Inside the switch, break leaves case 108 entirely, so no
                                    // later utility receives the same update.
                                    utility_MaxMin.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik,objektwerte_flag_update);
                                    break;
                                }
                                if (utility_hvac_status != null) {
                                    utility_hvac_status.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik,objektwerte_flag_update);
                                    break;
                                }
                                if (utility_TimeSave != null) {
                                    utility_TimeSave.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik,objektwerte_flag_update);
                                    break;
                                }
                                if (utility_1BitSave != null) {
                                    utility_1BitSave.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik,objektwerte_flag_update);
                                    break;
                                }
                                if (utility_1ByteSave != null) {
                                    utility_1ByteSave.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik,objektwerte_flag_update);
                                    break;
                                }
                                if (utility_2ByteSave != null) {
                                    utility_2ByteSave.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik,objektwerte_flag_update);
                                    break;
                                }
                                if (utility_4ByteSave != null) {
                                    utility_4ByteSave.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik,objektwerte_flag_update);
                                    break;
                                }
                                if (utility_DPT9Save != null) {
                                    utility_DPT9Save.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik,objektwerte_flag_update);
                                    break;
                                }
                                if (utility_DPT14Save != null) {
                                    utility_DPT14Save.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik,objektwerte_flag_update);
                                    break;
                                }
                                if (utility_WhatsApp != null) {
                                    utility_WhatsApp.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik,objektwerte_flag_update);
                                    break;
                                }
                                if (utility_PushOver != null) {
                                    utility_PushOver.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik,objektwerte_flag_update);
                                    break;
                                }
                                if (utility_Telegram != null) {
                                    utility_Telegram.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik,objektwerte_flag_update);
                                    break;
                                }
                                if (utility_SendWWWDPT1 != null) {
                                    utility_SendWWWDPT1.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik,objektwerte_flag_update);
                                    break;
                                }
                                if (utility_SendWWWDPT5_100 != null) {
                                    utility_SendWWWDPT5_100.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik,objektwerte_flag_update);
                                    break;
                                }
                                if (utility_SendWWWDPT9 != null) {
                                    utility_SendWWWDPT9.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik,objektwerte_flag_update);
                                    break;
                                }
                                if (utility_8BitMaske != null) {
                                    utility_8BitMaske.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik,objektwerte_flag_update);
                                    break;
                                }
                                if (utility_16BitMaske != null) {
                                    utility_16BitMaske.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik,objektwerte_flag_update);
                                    break;
                                }
                                if (utility_laufzeit != null) {
                                    utility_laufzeit.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik, objektwerte_flag_update);
                                    break;
                                }
                                if (utility_zaehler_dpt9 != null) {
                                    utility_zaehler_dpt9.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik, objektwerte_flag_update);
                                    break;
                                }
                                if (utility_zaehler_dpt12 != null) {
                                    utility_zaehler_dpt12.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik, objektwerte_flag_update);
                                    break;
                                }
                                if (utility_zaehler_dpt14 != null) {
                                    utility_zaehler_dpt14.kommunikationsobjekt_empfangen(objektwerte_from_sytaVik, objektwerte_flag_update);
                                    break;
                                }
                                // Reached only when no list has the ID, for example after case 123
                                // removed that utility.
                                MainApplication.Logger.error("{}Objekt update empfanen aber kein Gerät mit diesr ID gefunden:{}",TAG, id_from_sytaVik);
                            }
                            else
                            {
                                // Either array was missing. The utilities are still looked up but
                                // none of them is called.
                                MainApplication.Logger.error("{}objektwerte_flag_update == null",TAG);
                            }
                        } catch (Exception e) {
                            // Catches a null or non-Bundle msg.obj and exceptions thrown by a
                            // utility's receive method, so case 108 never reaches the outer catch.
                            MainApplication.Logger.error("{}schwerwiegender Fehler #1  e:{}",TAG, e.toString());

                        }
                        break;
                    }

                    // Value from a utility to pass on. arg1 is the element ID, arg2 the object
                    // index and obj the value string, and they go out as message 101.
                    case 1200:{
                        MainApplication.Logger.debug("{}WHAT__utility________nach_utility_send_Status beginn",TAG);
                        send_to_sytaVik_Wert(msg.arg1,msg.arg2,(String) msg.obj);
                        break;}

                    // Unknown codes are logged and still consumed.
                    default:
                        MainApplication.Logger.error("{}nicht behandeltes waht bekommen:{}",TAG,msg.what);
                    break;
                }
            }
            catch (Exception e)
            {
                // Last-resort guard. Without it, an exception in any case would propagate out of
                // the looper and end the process.
                MainApplication.Logger.error("{}schwerwiegender Hauptswitch what:{}   e:{}",TAG,msg.what, e.toString());
            }

            // true marks every message as handled, so the Handler's own handleMessage never runs.
            return true;
        }
    }

    /**
     * Removes a three-character prefix of two digits followed by x or X. "07xMaxMin" and
     * "12XTelegram" become "MaxMin" and "Telegram". "7xMaxMin", "ab xMaxMin" and null come back
     * unchanged.
     */
    private String removeFirstThreeIfMatch(String Geraet) {
        // Prüfen, ob der String mit zwei Ziffern und 'x' bzw. 'X' beginnt
        if (Geraet != null && Geraet.length() >= 3 && Character.isDigit(Geraet.charAt(0)) && Character.isDigit(Geraet.charAt(1)) && (Geraet.charAt(2) == 'x' || Geraet.charAt(2) == 'X'))
        {
            // Die ersten drei Zeichen entfernen
            Geraet = Geraet.substring(3);
        }

        // Returns the input itself when no prefix matches, so a null input stays null.
        return Geraet;
    }


    /**
     * Status text for one element, sent as message 103 with the ID in arg1 and the text under
     * "Info". Case 100 uses it for "OK" and for the element name.
     */
    void send_to_sytaVik_info(int id, String msg){

        Bundle data = new Bundle();
        data.putString("Info", msg);
        send_to_sytaVik(Message.obtain(null,103,id,0,data));
    }

    /**
     * Single outgoing path to sytaVik. It attaches the reply Messenger, drops the message with a
     * log while not connected, and logs a RemoteException when the remote side has gone.
     */
    void send_to_sytaVik(Message msg){
        try {
            // replyTo lets sytaVik answer this service directly. After beende_Service has nulled
            // messenger, this is null.
            msg.replyTo = messenger;
            // Not connected yet or no longer connected. Scheduled sends such as 1002 are not
            // retried.
            if (messenger_sytaVik!=null) {
                messenger_sytaVik.send(msg);
            } else{
                MainApplication.Logger.error("{}Fehler beim senden nach sytaVik what:{} messenger_sytaVik == null ",TAG, msg.what);
            }
        } catch (RemoteException e) {
            MainApplication.Logger.error("{}Fehler beim senden nach sytaVik what:{}  e:{}",TAG, msg.what, e.toString());
        }
    }

    /**
     * Sends one object value as message 101: ID in arg1, object index in arg2, value under
     * "Objekt_Wert_to_sytaVik". For example, ID 5, index 2, "21.5" becomes arg1 = 5, arg2 = 2.
     */
    void send_to_sytaVik_Wert(int id , int objektindex , String wert){

        MainApplication.Logger.debug("{}send_to_sytaVik_Wert beginn  id: {}   objektindex:{}   wert: {}",TAG, id, objektindex, wert);

        Bundle data = new Bundle();
        data.putString("Objekt_Wert_to_sytaVik", wert);
        Message msg = Message.obtain(null, 101, id, objektindex, data);
        send_to_sytaVik(msg);
    }

    /**
     * Central shutdown. Called for messages 200, 1000, 1001 and 105 and for the stop action. It
     * clears notifications, unregisters the minute receiver, stops the Laufzeit and OpenCO2Mini
     * utilities, signs off the WatchDog, unbinds from sytaVik, empties and drops the handler, and
     * calls stopSelf. The handler is nulled after unbinding, so a second call skips the unbind.
     */
    public void beende_Service(){
        MainApplication.Logger.info("{}Service beenden",TAG);
        // alle Benachrichtigungen weg
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Removes both the foreground notification (333) and the license notification (0).
        notificationManager.cancelAll();

        // minuteReceiver is only non-null if a counter utility was created, because
        // registerReceiver ran in the same step.
        if (minuteReceiver!=null)
            unregisterReceiver(minuteReceiver);
        // Only these two kinds get an explicit stop. The other utilities are dropped with the
        // service.
        for (Utility_Laufzeit obj: l_utility_Laufzeit){
            obj.alles_beenden();
        }

        for (Utility_OpenCO2Mini obj:l_utility_OpenCO2Mini) {
            obj.beenden();
        }

        // Signs off from the WatchDog bound by message 1201.
        watchDog.abmelden();

        try{
            // A null handler means teardown has already run, so unbindService is not called twice.
            // Any exception from unbinding is logged and teardown continues.
            if (connection!=null && handler!=null) {
                MainApplication.Logger.info("{}Verbindung trennen",TAG);
                unbindService(connection);
            }
        } catch (Exception e){
            MainApplication.Logger.error("{}Fehler bei unbind Service ist ein exception aufgetreten e:{}",TAG, e.toString());
        }
        if (handler!=null) {
            try {
                // Drops all pending timers (1000, 1001, 1002, 1201, ...) so none fires after
                // teardown. Nulling the handler makes get_Handler return null.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            catch (Exception e){
                MainApplication.Logger.error("{}Fehler beim beenden   e:{}",TAG, e.toString());
            }
        }

        // stopSelf is asked for after the resources are released. onDestroy follows once the
        // system stops the service.
        stopSelf();
        messenger=null;
        MainApplication.Logger.info("{}Service beenden ende",TAG);
    }

    /**
     * Handles a binding that died or returned a null binder. A toast is shown, the unbind waits
     * one second on a fresh main-looper handler, and the Messenger is cleared at once. The service
     * itself is not stopped here; the pending 1000 or 1001 timer stops it.
     */
    private void wahrscheinlich_vom_Anwender_gestartet(){
        // wahrscheinlich vom Anwerder gestartet
        Toast.makeText(getApplicationContext(),getResources().getString(R.string.TOAST_APP_darf_nur_von_sytaVik_gestartet_werden),Toast.LENGTH_LONG).show();

        // The delayed unbind does not depend on the handler field, so it still runs if
        // beende_Service has nulled that field. Exceptions from unbinding are ignored.
        if (connection!=null)
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            unbindService(connection);
                        } catch (Exception re){ }
                    },
                    1000);
        // Cleared at once, so any send before the delayed unbind is dropped with a log.
        messenger_sytaVik = null;
    }


    /**
     * Registers the low-importance "sytaVik utility" channel on API 26 and above. Repeated calls
     * with the same ID do not create a second channel.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must match CHANNEL_ID in showNotification, otherwise notifications on API 26 and
            // above have no valid channel.
            String CHANNEL_ID = "sytaVik utility";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.channel_name),
                    NotificationManager.IMPORTANCE_LOW);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager!=null)
                notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * Builds m_builder: a silent notification titled with the app name and version, whose tap
     * opens MainActivity. On API 26 and above it also gets a button that sends the copyLoggerFiles
     * action back to this service's onStartCommand.
     */
    public void showNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.sytavik.sytavik_utility.action.main");
        // CLEAR_TASK together with NEW_TASK opens MainActivity in a fresh task.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setPackage(getPackageName());

        PendingIntent pendingIntent;
        int PendingIntentMutable;
        // FLAG_MUTABLE is given explicitly from API 31 on, as that release requires. Older
        // versions use FLAG_ONE_SHOT, so the tap intent works only once there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntentMutable = PendingIntent.FLAG_MUTABLE;
        } else {
            PendingIntentMutable = PendingIntent.FLAG_ONE_SHOT;
        }

        pendingIntent =
                PendingIntent.getActivity(this, 0,
                        notificationIntent, PendingIntentMutable);

        String CHANNEL_ID = "sytaVik utility";
        // Starts silent and without sound. The copy path briefly sets silent to false afterwards.
        // The green colour set here is what message 1005 restores.
        m_builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name) + " V" + version)
                .setTicker(getString(R.string.notification_ticker))
                .setSound(null)
                .setSilent(true)
                .setContentText(getString(R.string.notification_text_Main))
                .setColor(ContextCompat.getColor(this, R.color.colorknXpressoGruen))
                .setContentIntent(pendingIntent);

        try {
            // The small icon is set only on API 29 and above. Image or action failures are caught
            // below, so the builder stays usable without them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                m_builder.setSmallIcon(R.drawable.ic_logo_sytavik_schwarz_weiss);
            }

            // decodeResource returns null for resources that cannot be decoded as a bitmap. The
            // large icon is then skipped, and otherwise it is scaled to 128 × 128 without
            // filtering.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_notication_big);
            if (bitmap!=null)
                m_builder.setLargeIcon(Bitmap.createScaledBitmap(bitmap,128,128,false));

            // The copy button needs API 26 or above. It leads to onStartCommand, where copying
            // itself additionally needs API 29 or above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                Intent actionCopyLoggerFilesIntent = new Intent(this, ServiceFramework.class);
                actionCopyLoggerFilesIntent.setAction("com.sytavik.sytavik_framework.action.copyLoggerFiles");

                actionCopyLoggerFilesIntent.setPackage(getPackageName());

                PendingIntent actionCopyLoggerFiles ;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Request code 0 with the same intent means each rebuild reuses one service
                    // PendingIntent.
                    actionCopyLoggerFiles = PendingIntent.getService(this, 0, actionCopyLoggerFilesIntent,PendingIntent.FLAG_MUTABLE );
                } else {
                    actionCopyLoggerFiles = PendingIntent.getService(this, 0, actionCopyLoggerFilesIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                }


                @SuppressWarnings("deprecation")
                NotificationCompat.Action action =
                        new NotificationCompat.Action(null, getString(R.string.notification_text_copy_Logger_Files), actionCopyLoggerFiles);
                // The button title must equal notification_text_copy_Logger_Files so that
                // setColorTextFromNotification finds and retitles it.
                m_builder.addAction(action);
            }
        } catch (Exception e) {
            MainApplication.Logger.error("{}bei setLageIcon beim Notification bilder  e:{}",TAG, e.toString());
        }
    }

    /**
     * Sends one element's object descriptions as message 107, with the element ID in arg1 and
     * names, types and flags as parallel arrays. Nothing is sent when the names are null, and any
     * exception is logged.
     */
    void send_to_sytaVik_set_Objektname(int id , String[] s_Objekt_Name, int[] i_Objekt_Typ, int[] i_Objekt_Flag) {
        Message msg = null;
        try {
            // Type and flag arrays are put into the bundle even when they are null. Only null
            // names stop the send.
            if (s_Objekt_Name!=null) {
                    Bundle data = new Bundle();
                    data.putStringArray("Objekt_NAME ",s_Objekt_Name);
                    data.putIntArray("Objekt_Type",i_Objekt_Typ);
                    data.putIntArray("Objekt_Flag",i_Objekt_Flag);
                    msg = Message.obtain(null, 107, id, 0, data);
                }
            if (msg!=null)
                send_to_sytaVik(msg);
        } catch (Exception e) {
            MainApplication.Logger.error("{}Fehler be end_to_sytaVik_get_Parameter e:{}",TAG, e.toString());
        }
    }


    /**
     * Shares one minute receiver among all counter utilities. It gets the three counter lists at
     * creation and is registered for the system's minute tick.
     */
    private void instanziereMinuteReceiver(){
        // The null check ensures a single registration. Later counters are reached through the
        // lists passed in here.
        if (minuteReceiver==null){
            minuteReceiver = new MinuteReceiver(l_utility_Zaehler_DPT9,l_utility_Zaehler_DPT12,l_utility_Zaehler_DPT14);
            // ACTION_TIME_TICK is broadcast by the system once per minute and can only be received
            // through a receiver registered at runtime, as here.
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
            registerReceiver(minuteReceiver, intentFilter);
        }
    }
}
