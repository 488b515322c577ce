/*
 * Adds up, in whole seconds, how long a 1-bit input stays "1" and reports the running total on an
 * output object while counting. laufzeit holds the total of finished intervals and timeOn the
 * start of the current one, and berechneLaufzeit adds the two. Starting a count launches
 * threadStart, which waits until sendedifferenz seconds have passed since the last sent value,
 * sends, then hands over to threadZyklisch for a send every sendedifferenz seconds. The total is
 * kept in SharedPreferences under a key built from the index so it survives restarts, and
 * alles_beenden folds in a running count and saves it.
 */
package com.sytavik.knxpressoutility.utilitys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.sytavik.knxpressoutility.MainApplication;
import com.sytavik.knxpressoutility.R;

public class Utility_Laufzeit extends Utlitys4Utilty {
  
	   private final String TAG = "Utility_Laufzeit : ";
	   private final Handler handler;

	   //Parameter
	   final int INDEX_PARAMETER_Sendedifferenz = 0;
	   private int sendedifferenz;
	   private final SharedPreferences.Editor editor;
	   private final String persistenterKeyLaufzeit;

	   private final int id;            //gemerkte Index
	   private int laufzeit;            //in sekunden
	   private int letzteGesendeteLaufzeit;
	   private long timeOn;
	/**
	 * Shared by the caller and both worker threads; it is checked after each sleep so that a stop
	 * during a wait suppresses the send.
	 */
	private boolean threadRun;
	   
	   //Kommunikationsobjekte
	   private final static int EINGANG = 0;
	   private final static int EINGANG_RESET = 1;
	   private final static int AUSGANG = 2;
	   private final static int AUSGANG_RESET = 3;


	   private final int[] m_Objekt_Namen = 	 {R.string.Objekt_Laufzeit_1BitEingang, R.string.Objekt_Laufzeit_1BitReset, R.string.Objekt_Laufzeit_Ausgang, R.string.Objekt_Laufzeit_Ausgang_Reset};
	   private final int[] m_Objekt_Typen = 	 {1, 1, 13, 13 /* DPT13 */};
	   private final int[] m_Objekt_Flags = 	 {29, 29,
			                                 11, 11};

	   public Utility_Laufzeit(String[] parameter, Handler handler, Context context, int index){
		   this.handler = handler;
		   this.id = index;
		   // The interval is in seconds; an unparseable value falls back to 60 with a log entry
		   // and a toast.
		   try {
			   sendedifferenz = Integer.parseInt(parameter[INDEX_PARAMETER_Sendedifferenz]);
		   } catch (Exception e){
			   MainApplication.Logger.error(TAG + "Parameter Sendedifferenz NOK: " + parameter[INDEX_PARAMETER_Sendedifferenz] + "   NOK  e:" + e);
			   Toast.makeText(context,context.getResources().getString(R.string.Toast_Laufzeit_SendediffernzNOK) + "  " + parameter[INDEX_PARAMETER_Sendedifferenz], Toast.LENGTH_LONG).show();
			   sendedifferenz = 60;   // Default
		   }
		   //Aktuelle Laufzeit (persistent) holen
		   persistenterKeyLaufzeit = "sytaVik_LaufzetiSave" + index;
		   SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		   editor = settings.edit();
		   laufzeit = settings.getInt(persistenterKeyLaufzeit,0);
	   }
	   
	   @Override
	   public int[] get_Objekt_Namen (){
	      return m_Objekt_Namen;
	   }
	   @Override
	   public int[] get_Objekt_Typen (){
		   return m_Objekt_Typen;
	   }
	   @Override
	   public int[] get_Objekt_Flags (){
		   return m_Objekt_Flags;
	   }

	   public int get_ID(){
		   return id;
	   }
	   @Override
	   public void kommunikationsobjekt_empfangen(String[] obj_wert , boolean[] obj_update_flag) {
		   // 1 Bit Eingang
		   if (obj_update_flag[EINGANG])  {
			   try {
				   // Only the exact string "1" starts counting; a repeated "1" changes nothing. Any
				   // other value stops a running count and folds the elapsed time into laufzeit.
				   if (obj_wert[EINGANG].equals("1")){ //Start zaehlen
					   if (!threadRun){
						   timeOn  = System.currentTimeMillis();
						   startSendStatus();
					   }
				   } else if (threadRun) { //Stop zaehlen
					   // Example: laufzeit 100 and timeOn 30.5 s ago give 100 + 30 = 130 as the
					   // new stored total.
					   laufzeit = berechneLaufzeit();
					   stopSendStatus();
				   }
			   } catch (Exception e) {
				   MainApplication.Logger.error(TAG + "Objektwert Eingang: " + obj_wert[EINGANG] + "   NOK  e:" + e);
			   }
		   }  else if (obj_update_flag[EINGANG_RESET]){
			   try {
				   // The old total, with a running count, goes out on the reset object first, then
				   // the output is set to 0.
				   handler.sendMessage(Message.obtain(null, 1200, id, AUSGANG_RESET, Integer.toString(threadRun ? berechneLaufzeit() : laufzeit)));
				   handler.sendMessage(Message.obtain(null, 1200, id, AUSGANG, "0"));
			   } catch (Exception e) {
				   MainApplication.Logger.error(TAG + "Objektwert Eingang: " + obj_wert[EINGANG_RESET] + "   NOK  e:" + e);
			   }
			   // Restarting timeOn makes a running count begin again from zero.
			   timeOn  = System.currentTimeMillis();
			   laufzeit = 0;
			   letzteGesendeteLaufzeit = 0;
			   // While counting this stores about 0, since berechneLaufzeit is now 0 plus the time
			   // since the fresh timeOn.
			   saveLaufzeit();
		   }
	   }

	   private int berechneLaufzeit(){
		   // Integer division truncates, so partial seconds of an interval are dropped at each
		   // stop, e.g. 2.9 s adds 2.
		   return laufzeit  + (int) ( (System.currentTimeMillis() - timeOn) / 1000);
	   }

	   private void stopSendStatus(){
		   threadRun = false;
		   // Interrupting wakes either thread from its sleep so it exits without another send.
		   if (threadZyklisch != null){
			   threadZyklisch.interrupt();
		   }
		   if (threadStart != null){
			   threadStart.interrupt();
		   }
	   }

		private Thread threadStart = null;
		private Thread threadZyklisch = null;
		
	   private void startSendStatus(){
		   threadRun = true;
		   threadStart = new Thread() {
			   @Override
			   public void run() {
				   try {
					   // Example: sendedifferenz 60, last sent 100, current total 130 gives diff
					   // 30, so the first send comes 30 s later; with diff at or below 0 it sends
					   // at once.
					   long diff = sendedifferenz - (berechneLaufzeit() - letzteGesendeteLaufzeit);
					   if (diff>0) {
						   sleep(diff * 1000);
					   }
					   // Start mit Wartezeit oder sofort machen
					   if (threadRun){
						   sendLaufzeit(berechneLaufzeit());
						   
						   threadZyklisch = new Thread() {
							   @Override
							   public void run() {
								   // stopSendStatus interrupts the sleep, and this loop ends there.
								   while (threadRun) {
									   try {
										   //Wartezeit
										   sleep(sendedifferenz * 1000L);
										   //Status senden
										   if (threadRun) {
											   sendLaufzeit(berechneLaufzeit());
										   }
									   } catch (InterruptedException ignored) {
										   return;
									   }
								   }
							   }
						   };
						   threadZyklisch.start();
						   
					   }
				   } catch (InterruptedException ignored) {
				   }
			   }
		   };
		   threadStart.start();
	   }

	   private void sendLaufzeit(int laufzeit_lokal)
	   {
		   // Remembering the sent value lets a later start measure its first wait from it.
		   letzteGesendeteLaufzeit = laufzeit_lokal;
		   handler.sendMessage(Message.obtain(null, 1200, id, AUSGANG, Integer.toString(laufzeit_lokal)));
		   // Laufzeit persistent speicher
		   saveLaufzeit();
		}

	   private void saveLaufzeit(){
		   // While counting, the running part is saved along.
		   editor.putInt(persistenterKeyLaufzeit, threadRun ? berechneLaufzeit() : laufzeit);
		   editor.apply();
	   }
	   public void alles_beenden(){
		   // Folding the running part into laufzeit before stopping makes the save below store the
		   // full total.
		   if (threadRun){
			   laufzeit = berechneLaufzeit();
			   stopSendStatus();
		   }
		   saveLaufzeit();
	   }
}
