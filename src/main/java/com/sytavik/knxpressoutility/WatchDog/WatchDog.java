/*
 * Registers this app with a separate watchdog app through a bound service and Android Messenger
 * IPC, and answers the watchdog's requests. bind_to_WatchDog binds without auto-create. When
 * RemoteServiceConnection receives the binder, it stores a Messenger for the service and sends a
 * registration. From then on, send_to_watchDog wraps each outgoing string in a Bundle with the app
 * name and version, and sets replyTo so that answers reach IncomingHandler on the main thread.
 * IncomingHandler acknowledges requests, and on a timer-start code it launches the watchdog app
 * and rebinds two seconds later. abmelden sends a deregistration, unbinds and launches the
 * watchdog app with a finish extra.
 */
package com.sytavik.knxpressoutility.WatchDog;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sytavik.knxpressoutility.MainApplication;
import com.sytavik.knxpressoutility.R;

public class WatchDog
{

	/**
	 * Built on the main looper, so incoming replies and the delayed rebind all run on the UI
	 * thread. abmelden sets it to null, and nothing here recreates it.
	 */
	private Handler 	handler;
	private final String TAG="WatchDog : ";
	private       String				version;
	/**
	 * Set from the service binder on connect and cleared on disconnect. While it is null,
	 * send_to_watchDog only logs and the message is dropped, not queued.
	 */
	private Messenger 	                messenger_WatchDog;
	/**
	 * Sent as replyTo on every outgoing message, so answers are delivered to IncomingHandler
	 * through the handler.
	 */
	private final Messenger            	messenger;
	private final ServiceConnection		connection;
	/**
	 * True from a completed registration in onServiceConnected until a disconnect or abmelden.
	 * abmelden checks it so that a second call sends no second deregistration.
	 */
	public        boolean				angemeldet = false;
	final Context                      context;

	public WatchDog(Context context)
	{
		MainApplication.Logger.info(TAG + "WatchDog instastnziert");

		handler = new Handler(Looper.getMainLooper(), new IncomingHandler());
		messenger 	   = new Messenger(handler);
		connection=new RemoteServiceConnection();
		this.context = context;

		try
		{
			// From API 33 the int-flag getPackageInfo overload is deprecated in favour of
			// PackageInfoFlags. Both branches read the same versionName.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0));
				version = pi.versionName;
			}
			else
			{
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				version = pi.versionName;
			}

		}
		catch (PackageManager.NameNotFoundException e)
		{
			// If the lookup fails, version stays null and every outgoing Bundle carries a null
			// version.
			MainApplication.Logger.error("cannot get package name. e{}" ,e.getMessage());
		}
	}

	/**
	 * Expects msg.obj to be a String or null, and replaces it with a Bundle holding app name,
	 * version and that string under BundleNameValue. Any other obj type makes the cast throw
	 * ClassCastException, which the generic catch only logs.
	 */
	void send_to_watchDog(Message msg)
	{
		try {
			Bundle bd = new Bundle();
			bd.putString(WatchDog_Konstanten.BundleAppName, context.getString(R.string.app_name));
			bd.putString(WatchDog_Konstanten.BundleAppVersion, version);
			bd.putString(WatchDog_Konstanten.BundleNameValue, (String) msg.obj);
			msg.obj = bd;
			msg.replyTo = messenger;
			if (messenger_WatchDog != null)
				messenger_WatchDog.send(msg);
			else 
				MainApplication.Logger.error(TAG + "could not send to sytaVik, what:{} messenger_sytaVik == null  Error:", msg.what);
		}
		catch (RemoteException e)
		{
			MainApplication.Logger.error(TAG+"RemoteException sending to sytaVik Error:f1045  , what:{}  e:{}", msg.what,e.toString());
		}
		catch (Exception e)
		{
			MainApplication.Logger.error(TAG+"exception sending to sytaVik  Error:f1046+  , what:{}  e:{}",msg.what,e.toString());
		}
	}

	/**
	 * The order matters. The flag is cleared first so a repeated call returns early. The
	 * deregistration goes out while the service messenger is still bound. Only then is the
	 * connection released and pending handler messages removed, including a queued delayed rebind.
	 */
	public void abmelden()
	{
		MainApplication.Logger.info(TAG+"abmelden entry");
		if (! angemeldet)
		{
			MainApplication.Logger.info(TAG+"abmelden war nicht angemeldet");
			return;
		}
		angemeldet=false;
		send_to_watchDog(Message.obtain(null, WatchDog_Konstanten.WatchDog___From___Clint_Abmeldung, context.getResources().getString(R.string.app_name)));
		try
		{
			if (connection != null)
			{
				MainApplication.Logger.info(TAG+"unbind service");
				context.unbindService(connection);
			}
		}
		catch (Exception e)
		{
			MainApplication.Logger.error(TAG+"cannot unbind service  Error:f1048+   e:{}",String.valueOf(e));
		}
		try
		{
			handler.removeCallbacksAndMessages(null);
		}
		catch(Exception e)
		{
			MainApplication.Logger.warn(TAG + "Ende WatchDog e:{}", String.valueOf(e));
		}
		handler = null;
		// getLaunchIntentForPackage returns null when the watchdog package is not installed, and
		// then nothing is started. NEW_TASK is needed because context need not be an Activity.
		Intent i = context.getPackageManager().getLaunchIntentForPackage("com.sytavik.sytavik_watchdog");
		if(i != null)
		{
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			i.putExtra(WatchDog_Konstanten.BundleFinish, WatchDog_Konstanten.Start_durch_anderes_APP);
			context.startActivity(i);
		}
	}	

	/**
	 * Flags 0 means no BIND_AUTO_CREATE: the bind is registered, but onServiceConnected fires only
	 * once the watchdog service is actually running. A false return or an exception is only
	 * logged, and nothing here retries.
	 */
	public void bind_to_WatchDog()
	{
		MainApplication.Logger.info(TAG+" bind_to_WatchDog entry");
		if (connection == null)
			MainApplication.Logger.error(TAG+" connection == null");
		else
		{
			Context c=context.getApplicationContext();
			Intent serviceIntent = new Intent().setComponent(new ComponentName("com.sytavik.sytavik_watchdog", "com.sytavik.sytavik_watchdog.Service_WatchDog"));
			try
			{
				if (!c.bindService(serviceIntent, connection, 0))
					MainApplication.Logger.error(TAG+" could not bind to WatchDog (Service nicht gefunden/disabled)");
			}
			catch (SecurityException e)
			{
				MainApplication.Logger.error(TAG+" bind failed: SecurityException: {}", e.getMessage());
			}
			catch (IllegalArgumentException e)
			{
				MainApplication.Logger.error(TAG+" bind failed: IllegalArgumentException: {}", e.getMessage()); // z.B. Ungültige Component
			}
		}
	}

	private class RemoteServiceConnection implements ServiceConnection
	{

		/**
		 * The registration carries the package name as its value and is sent before angemeldet is
		 * set, so the flag turns true only after the send attempt.
		 */
		public void onServiceConnected(ComponentName className, IBinder service)
		{

			messenger_WatchDog=new Messenger(service);
			MainApplication.Logger.info(TAG+"connected to sytaVik_WatchDog");
			send_to_watchDog(Message.obtain(null, WatchDog_Konstanten.WatchDog___From___Clint_Anmeldung,context.getPackageName()));
			angemeldet=true;
		}


		/**
		 * Called when the service's process goes away. The binding itself stays registered, so
		 * Android calls onServiceConnected again when the service runs, which sends a new
		 * registration.
		 */
		public void onServiceDisconnected(ComponentName className)
		{
			messenger_WatchDog=null;
			MainApplication.Logger.error(TAG+"vom WatchDog getrennt wird nicht mehr überwacht vom WatchDog!!!!!  Error:   ");
			angemeldet=false;
		}
	}

	private class IncomingHandler implements Handler.Callback
	{

		/**
		 * Unknown codes throw IllegalStateException, which the outer catch logs, so such a message
		 * is still reported as handled.
		 */
		public boolean handleMessage(Message msg)
		{
		    try
		    {
                switch (msg.what)
                {
                    case (WatchDog_Konstanten.WatchDog___To_____Clint_Request):
                        send_to_watchDog(Message.obtain(null, WatchDog_Konstanten.WatchDog___From___Clint_Acknowledge, context.getResources().getString(R.string.app_name)));
                        return true;
                    // Launches the watchdog app's launcher activity with BundleStart set to APP,
                    // then posts the second step to this same handler with a 2000 ms delay, so the
                    // bind runs two seconds after the launch rather than at once. If the package
                    // has no launch intent, the method returns false and no rebind is scheduled.
                    case (WatchDog_Konstanten.WatchDog___To_____WatchDog_Timer_Start):
                        try
                        {
                            PackageManager pm = context.getPackageManager();
                            try
                            {
                                Intent i = pm.getLaunchIntentForPackage("com.sytavik.sytavik_watchdog");
                                if (i == null)
                                    return false;
                                i.addCategory(Intent.CATEGORY_LAUNCHER);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                i.putExtra(WatchDog_Konstanten.BundleStart, WatchDog_Konstanten.Start_durch_anderes_APP);
                                context.startActivity(i);
                                handler.sendMessageDelayed(Message.obtain(null, WatchDog_Konstanten.WatchDog___To_____WatchDog_Timer_Start_Teil_2, i), 2000);
                                return true;
                            }
                            catch (ActivityNotFoundException e)
                            {
                                MainApplication.Logger.error(TAG + "on checkWatchDog  ActivityNotFoundException Error:f1047+   e: {}", String.valueOf(e));
                            }
                            catch (Exception e)
                            {
                                MainApplication.Logger.error(TAG + "on checkWatchDog  Error:f1047+   e: {}", String.valueOf(e));
                            }
                            context.startActivity((Intent) msg.obj);
                        }
                        catch (Exception e)
                        {
                            MainApplication.Logger.error(TAG + "on checkWatchDog Error:f1051+  e:{}", String.valueOf(e));
                        }
                        return true;
                    // The second step only rebinds; the Intent carried in obj is not used here.
                    case (WatchDog_Konstanten.WatchDog___To_____WatchDog_Timer_Start_Teil_2):

                        try
                        {
                            bind_to_WatchDog();
                        }
                        catch (Exception e)
                        {
                            MainApplication.Logger.error(TAG + "on checkWatchDog Error  f1053+   e:{}", String.valueOf(e));
                        }
                        return true;
                    default:
                        throw new IllegalStateException("Unexpected value: " + msg.what);
                }

            }
            catch (Exception e)
            {
                MainApplication.Logger.error(TAG+"fatal error: f1052 +, what:{}, e:{}",msg.what,e.toString());
            }
		    return true;
		}
	}
}
