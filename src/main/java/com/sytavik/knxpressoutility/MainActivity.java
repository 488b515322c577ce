/*
 * Launch screen that reports whether ServiceFramework is running, asks for permissions, starts
 * ServiceFramework as a foreground service and then closes itself. onCreate reads the start
 * intent. A WatchDog finish extra sends the stop action to the service and ends the process after
 * 500 ms. The "Framework" extra either suppresses the service start or closes the screen at once,
 * and any other start arms a 33-second close timer. The service start waits for
 * onRequestPermissionsResult, which sets isPermissionsOK. The static handlerTimer, closeTask and
 * isDialog are shared by every instance, so a later launch can cancel the timer an earlier one
 * posted and can see whether the battery dialog is open.
 */
package com.sytavik.knxpressoutility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.sytavik.knxpressoutility.WatchDog.WatchDog_Konstanten;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity : ";

    /**
     * Intent extra key. Its value, Start_durch_kein_sytaVik_vorhanden or
     * Start_durch_activity_beenden_weil_mit_sytaVik_verbunden, selects the special branches in
     * onCreate.
     */
    public static final String BundleServiceFramework = "Framework";
    /**
     * Value of the "Framework" extra that cancels the pending close timer and finishes this screen
     * right away.
     */
    static final String Start_durch_activity_beenden_weil_mit_sytaVik_verbunden = "beenden";
    /**
     * Value of the "Framework" extra for a missing sytaVik. The service is then not started.
     */
    static final String Start_durch_kein_sytaVik_vorhanden = "kein_sytavik";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public final int MY_PERMISSIONS_REQUEST = 203;

    /** Timer zum verzögerten Beenden der Activity */
    private static Handler handlerTimer;
    /**
     * Task posted on handlerTimer: either System.exit after the stop request, or finishing the
     * task after 33 s. It is static so that a later instance can remove it.
     */
    private static Runnable closeTask;
    /**
     * True while the battery-optimization dialog is open. The "beenden" branch then finishes only
     * this activity instead of the whole task.
     */
    private static boolean isDialog = false;

    /**
     * Set only in onRequestPermissionsResult, after the permission request has been answered; the
     * service start waits for it.
     */
    private boolean isPermissionsOK = false;
    /**
     * Cleared when the service must not start, which happens on a user launch while it is stopped
     * or on Start_durch_kein_sytaVik_vorhanden. Both onCreate and the permission callback check
     * it.
     */
    private boolean serviceStarten = true;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MainApplication.Logger.info("onDestroy");

        // Removes whichever close task is still pending so it does not act after this activity is
        // gone.
        if(handlerTimer != null && closeTask != null)
            handlerTimer.removeCallbacks(closeTask);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainApplication.Logger.info("onCreate isRun:{}", ServiceFramework.isRunning);

        setContentView(R.layout.activity_main);

        setFullScreen(this);

        final TextView textViewStartScreen = findViewById(R.id.textViewStartScreen);

        if(ServiceFramework.isRunning){
            /** Service läuft */
            if(textViewStartScreen!=null)
                textViewStartScreen.setText(R.string.Meldung_auf_Startbildschirm_Service_laeuft);
        }
        else {
            /** Service läuft nicht, also erst mal auf sytaVik warten		 */
            if(textViewStartScreen!=null)
                textViewStartScreen.setText(R.string.Meldung_auf_Startbildschirm_warten_auf_sytavik);

            // Permissions are requested only while the service is not running yet; the result
            // callback is what starts it.
            if (shouldAskPermissions()) {
                askPermissions();
            }
        }

        final TextView textViewStartNurSytavik = findViewById(R.id.textViewStartNurSytavik);

        getInfo(this);

        final Intent intent = getIntent();
        if(intent != null){
            if(intent.hasExtra("profile")){

                final UserHandle userHandle;
                // From API 33 the typed getParcelableExtra overload is used; older releases go
                // through getUserHandle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    userHandle = intent.getParcelableExtra("profile",UserHandle.class);
                else
                    userHandle = getUserHandle(intent);

                // The start counts as a user launch only when the "profile" extra holds this
                // process's own user handle. A missing extra or another profile leaves the texts
                // unchanged.
                if(userHandle != null && userHandle.equals(android.os.Process.myUserHandle())){
                    // Start von Nutzer.
                    MainApplication.Logger.error("von User gestartet");

                    if(ServiceFramework.isRunning){
                        if(textViewStartScreen!=null)
                            textViewStartScreen.setText(R.string.Meldung_auf_Startbildschirm_Service_laeuft);
                    }
                    else{
                        if(textViewStartScreen!=null)
                            textViewStartScreen.setText(R.string.Meldung_auf_Startbildschirm_Service_laeuft_nicht);

                        // A user launch never starts a stopped service; the screen only reports
                        // that it is not running.
                        serviceStarten = false;
                    }

                    if(!ServiceFramework.isRunning) {
                        textViewStartNurSytavik.setText(R.string.Meldung_auf_Startbildschirm_Service_sytaVik);
                    }
                }
            }

            // A finish extra from the WatchDog sends the stop action to the service, removes the
            // task and schedules the process exit.
            final String finish = intent.getStringExtra(WatchDog_Konstanten.BundleFinish);
            if(finish != null){
                MainApplication.Logger.warn("WatchDog APP soll beendet werden von:{}", finish);
                final Intent StopIntent = new Intent(this, ServiceFramework.class);
                StopIntent.setAction("com.sytavik.sytavik_utility.action.stopforeground");
                startService(StopIntent);
                finishAndRemoveTask();
                // The 500 ms delay gives the stop intent time to be delivered before
                // System.exit ends the process.
                handlerTimer = new Handler(Looper.getMainLooper());
                closeTask = () -> System.exit(0);
                handlerTimer.postDelayed(closeTask, 500);
            }
            else{
                final String Start = intent.getStringExtra(WatchDog_Konstanten.BundleStart);
                // A start by the WatchDog is only logged and then goes on to the regular close
                // timer and service start.
                if(Start != null && Start.equals(WatchDog_Konstanten.Start_durch_von_WatchDog))
                    MainApplication.Logger.warn("WatchDog APP soll gestartet werden");
                else{
                    String Framework = intent.getStringExtra(BundleServiceFramework);
                    if(Framework!=null && Framework.equals(Start_durch_kein_sytaVik_vorhanden)){
                        MainApplication.Logger.info("Activity sytaVik nicht vorhanden");
                        if(textViewStartScreen!=null)
                            textViewStartScreen.setText(getString(R.string.Meldung_auf_Startbildschirm_sytavik_nicht_vorhanden));
                        textViewStartNurSytavik.setText(R.string.Meldung_auf_Startbildschirm_Service_sytaVik);

                        serviceStarten = false;
                    }
                    else if(Framework!=null && Framework.equals(Start_durch_activity_beenden_weil_mit_sytaVik_verbunden)){
                        MainApplication.Logger.info("Activity beenden");

                        // Cancels the timer left by an earlier instance. With no dialog open, the
                        // task runs at once instead of waiting. Clearing the field keeps onDestroy
                        // from touching it again.
                        if(closeTask != null && handlerTimer != null) {
                            handlerTimer.removeCallbacks(closeTask);
                            if (!isDialog) closeTask.run();
                            closeTask = null;
                        }

                        // While the battery dialog is open, only this activity finishes. Otherwise
                        // every activity of the affinity is finished and the task is removed.
                        if(!isDialog) {
                            finishAffinity();
                            finishAndRemoveTask();
                        }
                        else
                            finish();

                        // Returning skips the close timer and the service start below.
                        return;
                    }
                }
            }

            MainApplication.Logger.info("Activity nach zeit beenden");

            handlerTimer = new Handler(Looper.getMainLooper());
            closeTask = () ->{
                    finishAffinity();
                    finishAndRemoveTask();
            };
            // 33 * 1000 = 33,000 ms, so the screen closes itself 33 seconds after creation unless
            // a "beenden" intent cancels the timer first.
            handlerTimer.postDelayed(closeTask, 33*1000);


            if(serviceStarten && isPermissionsOK) {
                starteService();
            }
        }

        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The dialog appears only when the app is not exempt from battery optimization and the
        // device reports a battery. isDialog stays true until Ok or cancel.
        if(!pm.isIgnoringBatteryOptimizations(getPackageName()) && hasDeviceBattery()) {

            isDialog = true;
            final AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.Meldung_Dialog_BatterieoptiemierungTitle))
                    .setMessage(getString(R.string.Meldung_Dialog_BatterieoptiemierungText))
                    .setPositiveButton("Ok", (dialog, which) -> {
                        final Intent intent1 = new Intent();
                        // The "package:" URI names this app to the system screen that asks for the
                        // exemption.
                        intent1.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                        intent1.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        startActivity(intent1);

                        // After opening the request screen, Ok clears the dialog flag and closes
                        // the whole task.
                        isDialog = false;

                        finishAffinity();
                        finishAndRemoveTask();
                    })
                    // Back or a tap outside closes the dialog without Ok, and a later "beenden"
                    // intent closes the whole task again.
                    .setOnCancelListener(dialog -> isDialog = false)
                    .show();

            final TextView textView = alertDialog.findViewById(android.R.id.message);
            // Measured before setTextSize(15) so the icon follows the dialog's default message
            // size. The int cast happens before doubling: for example, 42.5 px gives 42 and an
            // 84×84 icon.
            final int iconSize = (int) textView.getTextSize() * 2;
            textView.setTextSize(15);
            // The resource bitmap is scaled to that square size without filtering.
            final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notication_big);
            final Drawable iconDrawable = new BitmapDrawable(getResources(),
                    Bitmap.createScaledBitmap(bitmap,iconSize,iconSize,false));
            alertDialog.setIcon(iconDrawable);
        }
    }

    /**
     * Reads this package's PackageInfo and shows "V" plus versionName in textViewVersion when that
     * view exists (for example "V2.1"), then logs it. It returns null if the package is not found.
     * It is called from onCreate and before each service start.
     */
    static PackageInfo getInfo(MainActivity p){
        PackageInfo packageInfo = null;
        try {
            // API 33 uses the PackageInfoFlags overload and older releases take int flags; 0
            // requests no extra data.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                packageInfo = p.getPackageManager().getPackageInfo(p.getPackageName(),
                        PackageManager.PackageInfoFlags.of(0));
            else
                packageInfo = p.getPackageManager().getPackageInfo(p.getPackageName(), 0);

            final TextView textViewVersion = p.findViewById(R.id.textViewVersion);
            if(textViewVersion!=null)
                textViewVersion.setText("V" + packageInfo.versionName);

            MainApplication.Logger.info("Vorlauf Start {} V{}", p.getResources().getString(R.string.app_name), packageInfo.versionName);
            return packageInfo;

        }catch (PackageManager.NameNotFoundException e) {
            MainApplication.Logger.error("onCreatePermissions -------------    ", e);
            return packageInfo;
        }
    }

    /**
     * Startet die Activity im Vollbildmodus: die Systemleisten werden ausgeblendet und erscheinen
     * nur kurz per Wischgeste, die ActionBar wird versteckt und Bildschirmaufnahmen werden verhindert.
     * @param a die aktuelle Activity
     * */
    public static void setFullScreen(Activity a){
        Window w = a.getWindow();
        // Lets the content draw behind the system bars, so hiding them leaves no empty area.
        WindowCompat.setDecorFitsSystemWindows(w, false);

        final WindowInsetsControllerCompat windowInsetsControllerCompat = WindowCompat.getInsetsController(w, w.getDecorView());
        windowInsetsControllerCompat.hide(WindowInsetsCompat.Type.systemBars());
        // Hidden bars reappear briefly on a swipe and then hide again by themselves.
        windowInsetsControllerCompat.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        if (a instanceof AppCompatActivity) {
            final ActionBar actionBar = ((AppCompatActivity)a).getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            final android.app.ActionBar actionBar = a.getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Untyped getParcelableExtra for releases below API 33, where the typed overload does not
     * exist.
     */
    private UserHandle getUserHandle(Intent intent){
        return intent.getParcelableExtra("profile");
    }

    private void starteService() {

        // Guards against repeated starts, since both onCreate and the permission callback can call
        // this.
        if(ServiceFramework.isRunning)
            return; // Service läuft schon, also nicht noch mal starten

        final PackageInfo packageInfo = getInfo(this);

        try {
            final Intent serviceintent = new Intent(this, ServiceFramework.class);
            serviceintent.setPackage(getPackageName());
            // The service receives the app's versionName as the "VERSION" extra together with the
            // startforeground action.
            serviceintent.putExtra("VERSION", packageInfo.versionName);
            serviceintent.setAction("com.sytavik.sytavik_utility.action.startforeground");
            // From API 26 the start goes through ServiceApiHelper.startForegroundService, which
            // obliges the service to call startForeground soon after. Older releases use
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ServiceApiHelper.startForegroundService(this,serviceintent);
            }
            else {
                startService(serviceintent);
            }
        }
        catch(Exception e){
            // Start failures are only logged; the close timer still runs.
            MainApplication.Logger.error("starteService Error e:", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent; onCreate's branches are not
        // run again for it.
        setIntent(intent);
    }

    private boolean hasDeviceBattery(){
        // Registering a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
        // subscribing. EXTRA_PRESENT defaults to true when it is absent.
        final Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
    }

    /**
     * Beantragt die je nach Android-Version nötigen Berechtigungen,
     * der Service wird erst nach dem Ergebnis gestartet
     * */
    protected void askPermissions() {

        final String[] permissions;

        // API 33 and above needs the runtime notification permission. Below API 30, storage access
        // is requested, because MainApplication then writes logs to public external storage. In
        // between, only an empty entry is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{
                    Manifest.permission.POST_NOTIFICATIONS
            };
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        else {
            permissions = new String[]{
                    ""};
        }

        requestPermissions(permissions, MY_PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // An empty result array means the request was interrupted; this is only logged.
                if(grantResults.length == 0)
                    MainApplication.Logger.warn(TAG + "Permission nOK");
                else {
                    // Denied permissions are only logged. The empty-string entry used from API 30
                    // to 32 is skipped by the isEmpty check.
                    for (int i = 0; i < permissions.length; ++i)
                        if(grantResults[i] != PackageManager.PERMISSION_GRANTED && !permissions[i].isEmpty())
                            MainApplication.Logger.warn(TAG + "Permission: {}  ist nicht garantiert", permissions[i]);
                }
            }
        }
        // Set for any request code and whatever the grants were, so the service starts even when
        // permissions are denied.
        isPermissionsOK = true;

        if(serviceStarten) {
            starteService();
        }
    }

    /**
     * Always true here. A subclass can override it to skip the request, and then the permission
     * callback never starts the service.
     */
    protected boolean shouldAskPermissions(){
        return true;
    }

}
