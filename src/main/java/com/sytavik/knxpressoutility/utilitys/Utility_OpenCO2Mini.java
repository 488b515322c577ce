/*
 * Polls a network sensor through OpenCO2MiniPoller and forwards CO2, temperature and humidity
 * readings to the handler, plus a 1/0 reachability object. A reading is sent only when it differs
 * from the last sent one by at least the configured difference for that quantity. The callbacks
 * read id when they run, so set_ID decides the index on later messages, and beenden stops the
 * polling.
 */
package com.sytavik.knxpressoutility.utilitys;

import android.os.Handler;
import android.os.Message;

import com.sytavik.knxpressoutility.MainApplication;
import com.sytavik.knxpressoutility.R;

public class Utility_OpenCO2Mini {

	   private final static String TAG = "Utility_OpenCO2Mini : ";

		//Parameter
	   private int id;                  //gemerkte Index

		// Utility spezifische Parameter
		final int INDEX_PARAMETER_IP_ADRESS = 0;
		final int INDEX_PARAMETER_Polling_Time_s = 1;
		final int INDEX_PARAMETER_Sendedifferenz_CO2 = 2;
		final int INDEX_PARAMETER_Sendedifferenz_Temperatur = 3;
		final int INDEX_PARAMETER_Sendedifferenz_Feuchte = 4;

		//Kommunikationsobjekte
	   private final static int Objelt_ERRECHBAR = 0;
	   private final static int Objelt_WERT_CO2 = 1;
	   private final static int Objelt_WERT_TEMPERATUR = 2;
	   private final static int Objelt_WERT_FEUCHTE = 3;

	   private final int[] m_Objekt_Namen = 	 {R.string.Objekt_OpenCO2Mini_Kommunikation, R.string.Objekt_OpenCO2Mini_CO2,
                                              R.string.Objekt_OpenCO2Mini_Temperatur, R.string.Objekt_OpenCO2Mini_Feuchte};
	   private final int[] m_Objekt_Typen = 	 {1, 9 /*DPT9*/, 9 /*DPT9*/, 9 /*DPT9*/};
	   private final int[] m_Objekt_Flags = 	 {11, 11,
			                                 11, 11};
	   
	   /**
	    * Last sent values; these start values decide whether the first readings are sent.
	    */
	   private int vorherigerWertC02 = 0;
	   private float vorherigerWertTemperatur = -123;
	   private float vorherigerWertFeuchte = 0;

	private OpenCO2MiniPoller poller;

	public Utility_OpenCO2Mini(String[] parameter, Handler handler){
		try {
			int sendeDifferenzCO2 = Integer.parseInt(parameter[INDEX_PARAMETER_Sendedifferenz_CO2]);
			int sendeDifferenzTemperatur = Integer.parseInt(parameter[INDEX_PARAMETER_Sendedifferenz_Temperatur]);
			int sendeDifferenzFeucht = Integer.parseInt(parameter[INDEX_PARAMETER_Sendedifferenz_Feuchte]);
			int poll_Time = Integer.parseInt(parameter[INDEX_PARAMETER_Polling_Time_s]);
			// One-element arrays let the anonymous listener change these flags, since captured
			// locals must be effectively final.
			final boolean[] erreichbar = {true};
			final boolean[] firstTime = {true};

			poller = new OpenCO2MiniPoller(parameter[INDEX_PARAMETER_IP_ADRESS], 9925, poll_Time , new OpenCO2MiniPoller.Listener() {
				@Override
				public void onData(OpenCO2MiniPoller.Data u) {
					// Example: last sent 800, difference 50, reading 840 gives 40 < 50, so nothing
					// is sent and 800 stays the reference, and slow drift is reported once it
					// totals 50.
					if (Math.abs(u.co2 - vorherigerWertC02) >= sendeDifferenzCO2) {
						handler.sendMessage(Message.obtain(null, 1200, id, Objelt_WERT_CO2, Integer.toString(u.co2)));
						vorherigerWertC02 = u.co2;
					}
					// The thresholds are ints, so a difference of 0 sends every reading.
					if (Math.abs(u.temp- vorherigerWertTemperatur) >= sendeDifferenzTemperatur) {
						handler.sendMessage(Message.obtain(null, 1200, id, Objelt_WERT_TEMPERATUR, Float.toString(u.temp)));
						vorherigerWertTemperatur = u.temp;
					}
					if (Math.abs(u.humidity- vorherigerWertFeuchte) >= sendeDifferenzFeucht) {
						handler.sendMessage(Message.obtain(null, 1200, id, Objelt_WERT_FEUCHTE, Float.toString(u.humidity)));
						vorherigerWertFeuchte = u.humidity;
					}
					// firstTime forces a "1" on the first successful reading although erreichbar
					// starts true; later a "1" follows only after an error has sent "0".
					if (!erreichbar[0] || firstTime[0]){
						handler.sendMessage(Message.obtain(null, 1200, id, Objelt_ERRECHBAR, "1"));
						erreichbar[0] = true;
						firstTime[0] = false;
					}
				}
				@Override
				public void onError(Exception ex) {
					// Only the first error in a row sends "0"; later ones are only logged.
					if (erreichbar[0]) {
						handler.sendMessage(Message.obtain(null, 1200, id, Objelt_ERRECHBAR, "0"));
						erreichbar[0] = false;
					}
					MainApplication.Logger.error("{}Fehler bei onError e:{}",TAG,ex.toString());
				}
			});
			poller.start();

		} catch (Exception e) {
			MainApplication.Logger.error("{}Fehler bei paseIn value: {}t e:",TAG,parameter[1],e);
		}
	}

	   public int[] get_Objekt_Namen (){
	      return m_Objekt_Namen;
	   }
	   public int[] get_Objekt_Typen (){
		   return m_Objekt_Typen;
	   }
	   public int[] get_Objekt_Flags (){
		   return m_Objekt_Flags;
	   }

	   public int get_ID(){
		   return id;
	   }
	   public void set_ID(int index){
		   id = index;
	   }

		public void beenden(){
			if (poller != null){
				poller.stop();
			}
		}


}
