/*
 * Turns a running meter reading into consumption per minute, hour, day, week and month.
 * kommunikationsobjekt_empfangen parses the reading from object 0 and stores it in
 * SharedPreferences. minute() loads it into aktuellenWert, and stunde(), tag(), woche() and
 * monat() reuse that value, so minute() must run first in each tick. Each period sends the
 * difference from its stored baseline to the handler as message 1200, then saves the reading as
 * its new baseline, with Float.MAX_VALUE meaning no value stored yet.
 */
package com.sytavik.knxpressoutility.utilitys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.sytavik.knxpressoutility.MainApplication;
import com.sytavik.knxpressoutility.R;

public class Utility_Zaehler_DPT12 {
		
	private int id;
	final static String TAG = "Utility_Zaehler_DPT12 : ";
	
	/**
	 * Reading loaded by minute(); the other period methods compare against it, so they see
	 * whatever minute() last read.
	 */
	private float aktuellenWert;
	
	/**
	 * The key for the current reading has no DPT12 part, so every counter class built with the
	 * same UUID reads and writes the same stored reading.
	 */
	private final String persistenterKeyAktuell;
	private final String persistenterKeyMinute;
	private final String persistenterKeyStunde;
	private final String persistenterKeyTag;
	private final String persistenterKeyWoche;
	private final String persistenterKeyMonat;
	
	private final SharedPreferences sharedPreferences;  
    private final SharedPreferences.Editor editor;
	private final Handler handler;

	// Einstellungen
	final int INDEX_PARAMETER_UUID = 0;

	// Objekt nummern
	private static final int Objekt_Zaehler_Eingang = 0;
	/**
	 * Output numbers 1 to 5 are sent as arg2 of message 1200 and match the positions in the arrays
	 * below.
	 */
	private static final int Objekt_Zaehler_Ausgang_Minute = 1;
	private static final int Objekt_Zaehler_Ausgang_Stunde = 2;
	private static final int Objekt_Zaehler_Ausgang_Tag = 3;
	private static final int Objekt_Zaehler_Ausgang_Woche = 4;
	private static final int Objekt_Zaehler_Ausgang_Monat = 5;


	// Array der Name fuer die Kommunikationsobjekte
	private final int[] m_Objekt_Namen ={
			R.string.Objekt_Zaehler_Eingang,
			R.string.Objekt_Zaehler_Ausgang_Minute,
			R.string.Objekt_Zaehler_Ausgang_Stunde,
			R.string.Objekt_Zaehler_Ausgang_Tag,
			R.string.Objekt_Zaehler_Ausgang_Woche,
			R.string.Objekt_Zaehler_Ausgang_Monat
	};

	// Array der Typen fuer die Kommunikationsobjekte
	private final int[] m_Objekt_Typen = {
			13, // Eingang
			13, // Ausgang_Minute
			13, // Ausgang_Stunde
			13, // Ausgang_Tag
			13, // Ausgang_Woche
			13 // Ausgang_Monat
			
	};

	// Array der Flags fuer die Kommunikationsobjekte
	private final int[] m_Objekt_Flags = {
			29, // Eingang
			11, // Ausgang_Minute
			11, // Ausgang_Stunde
			11, // Ausgang_Tag
			11, // Ausgang_Woche
			11 // Ausgang_Monat
			
	};
	
	
	
	/**
	 * 
	 * Konstruktur
	 * 
	 * @param parameter ...uuid
	 * @param _handler
	 * @param _context
	 */
	public Utility_Zaehler_DPT12(String[] parameter, Handler _handler, Context _context) {

		handler = _handler;
		
		// parameter[0] is the UUID that keeps this counter's keys apart from other counters;
		// parameter must have at least one element.
		persistenterKeyAktuell = "sytaVik_Zaehler_Aktuell" + parameter[INDEX_PARAMETER_UUID];
		
		persistenterKeyMinute = "sytaVik_Zaehler_DPT12_Min" + parameter[INDEX_PARAMETER_UUID];
		persistenterKeyStunde = "sytaVik_Zaehler_DPT12_Std" + parameter[INDEX_PARAMETER_UUID];
		persistenterKeyTag = "sytaVik_Zaehler_DPT12_Day" + parameter[INDEX_PARAMETER_UUID];
		persistenterKeyWoche = "sytaVik_Zaehler_DPT12_Week" + parameter[INDEX_PARAMETER_UUID];
		persistenterKeyMonat = "sytaVik_Zaehler_DPT12_Month" + parameter[INDEX_PARAMETER_UUID];
		
		// One editor serves all writes; each apply() updates the in-memory values at once and
		// writes to disk in the background.
		sharedPreferences = _context.getSharedPreferences(_context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
	}

	
	/**
	 * Returns the internal array itself, so a caller that changes it changes this instance.
	 */
	public int[] get_Objekt_Namen() {
		return m_Objekt_Namen;
	}



	public int[] get_Objekt_Typen() {
		return m_Objekt_Typen;
	}



	public int[] get_Objekt_Flags() {
		return m_Objekt_Flags;
	}


	public int get_ID() {
		return id;
	}

	public void set_ID(int id) {
		this.id = id;
	}


	/**
	 * Only object 0 is read. A comma becomes a point first, so "1234,5" is stored as 1234.5; if
	 * parsing fails, the error is logged and the stored reading stays as it was.
	 */
	public void kommunikationsobjekt_empfangen(String[] Werte, boolean[] state) {
		
		if (state[Objekt_Zaehler_Eingang]) {			
			try {
				
				float wert_stand = Float.parseFloat(Werte[Objekt_Zaehler_Eingang].replaceAll(",", "."));

				editor.putFloat(persistenterKeyAktuell, wert_stand);
				editor.apply();
				
			} catch (Exception  e) {
				MainApplication.Logger.error(TAG + "Fehler bei umwandlung String nach float wert: " + Werte[Objekt_Zaehler_Eingang] + "   e: " + e);	
			}
		}
	}
	
	
	/*
	 * minute() liest den aktuellen Zaehlerstand, die anderen Zeitraeume verwenden diesen Wert
	 */
	public void minute() {
		
		aktuellenWert = sharedPreferences.getFloat(persistenterKeyAktuell, Float.MAX_VALUE);
		
		if(aktuellenWert != Float.MAX_VALUE) {
		
			float wert = sharedPreferences.getFloat(persistenterKeyMinute, Float.MAX_VALUE);
			
			// On the first run there is no baseline yet, so nothing is sent and only the current
			// reading is stored.
			if (wert != Float.MAX_VALUE) {

				// For example a baseline of 100.5 and a reading of 101.25 give 0.75, sent as a
				// string with the id as arg1.
				float differenz = aktuellenWert - wert;
				handler.sendMessage(Message.obtain(null, 1200,
						id, Objekt_Zaehler_Ausgang_Minute, Float.toString(differenz)));
			}


			// Saved even when a difference was sent, so the next minute is measured from this
			// reading.
			editor.putFloat(persistenterKeyMinute, aktuellenWert);
			editor.apply();
		}
	}
	
	/**
	 * Uses the reading cached by minute(), not the stored one, so a reading that arrives after
	 * minute() ran shows up only in a later call.
	 */
	public void stunde() {
		
		if(aktuellenWert != Float.MAX_VALUE) {
		
			float wert = sharedPreferences.getFloat(persistenterKeyStunde, Float.MAX_VALUE);
			
			if (wert != Float.MAX_VALUE) {

				float differenz = aktuellenWert - wert;
				handler.sendMessage(Message.obtain(null, 1200,
						id, Objekt_Zaehler_Ausgang_Stunde, Float.toString(differenz)));
			}


			editor.putFloat(persistenterKeyStunde, aktuellenWert);
			editor.apply();
		}
	}
	
	public void tag() {
		
		if(aktuellenWert != Float.MAX_VALUE) {
		
			float wert = sharedPreferences.getFloat(persistenterKeyTag, Float.MAX_VALUE);
			
			if (wert != Float.MAX_VALUE) {

				float differenz = aktuellenWert - wert;
				handler.sendMessage(Message.obtain(null, 1200,
						id, Objekt_Zaehler_Ausgang_Tag, Float.toString(differenz)));
			}


			editor.putFloat(persistenterKeyTag, aktuellenWert);
			editor.apply();
		}
	}
	
	
	public void woche() {
		
		if(aktuellenWert != Float.MAX_VALUE) {
		
			float wert = sharedPreferences.getFloat(persistenterKeyWoche, Float.MAX_VALUE);
			
			if (wert != Float.MAX_VALUE) {

				float differenz = aktuellenWert - wert;
				handler.sendMessage(Message.obtain(null, 1200,
						id, Objekt_Zaehler_Ausgang_Woche, Float.toString(differenz)));
			}

			editor.putFloat(persistenterKeyWoche, aktuellenWert);
			editor.apply();
		}
	}
	
	
	public void monat() {
		
		if(aktuellenWert != Float.MAX_VALUE) {
		
			float wert = sharedPreferences.getFloat(persistenterKeyMonat, Float.MAX_VALUE);
			
			if (wert != Float.MAX_VALUE) {

				float differenz = aktuellenWert - wert;
				handler.sendMessage(Message.obtain(null, 1200,
						id, Objekt_Zaehler_Ausgang_Monat, Float.toString(differenz)));
			}

			editor.putFloat(persistenterKeyMonat, aktuellenWert);
			editor.apply();
		}
	}
}
