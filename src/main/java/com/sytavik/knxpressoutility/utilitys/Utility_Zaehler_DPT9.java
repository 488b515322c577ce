/*
 * Computes consumption over a minute, hour, day, week and month from a counter reading. The
 * reading from object 0 is parsed and kept in SharedPreferences by kommunikationsobjekt_empfangen.
 * minute() reads it into aktuellenWert and the four longer periods reuse that field, so minute()
 * must come first. Every period sends the difference to its own stored baseline to the handler as
 * message 1200 and then replaces the baseline with the reading; Float.MAX_VALUE marks a missing
 * value.
 */
package com.sytavik.knxpressoutility.utilitys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.sytavik.knxpressoutility.MainApplication;
import com.sytavik.knxpressoutility.R;

public class Utility_Zaehler_DPT9 {
		
	private int id;
	final static String TAG = "Utility_Zaehler_DPT9 : ";
	
	/**
	 * Holds the reading from the last minute() call, shared with stunde(), tag(), woche() and
	 * monat().
	 */
	private float aktuellenWert;
	
	/**
	 * Unlike the period keys, this key has no DPT9 part, so all counter classes with the same UUID
	 * use one stored reading.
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

	// Einstellungen und Index
	final int INDEX_PARAMETER_UUID = 0;

	// Objekt nummern
	private static final int Objekt_Zaehler_Eingang = 0;
	/**
	 * Sent as arg2 in message 1200 and used as the index into the arrays below.
	 */
	private static final int Objekt_Zaehler_Ausgang_Minute = 1;
	private static final int Objekt_Zaehler_Ausgang_Stunde = 2;
	private static final int Objekt_Zaehler_Ausgang_Tag = 3;
	private static final int Objekt_Zaehler_Ausgang_Woche = 4;
	private static final int Objekt_Zaehler_Ausgang_Monat = 5;


	// Array der Objekte
	private final int[] m_Objekt_Namen ={
			R.string.Objekt_Zaehler_Eingang,
			R.string.Objekt_Zaehler_Ausgang_Minute,
			R.string.Objekt_Zaehler_Ausgang_Stunde,
			R.string.Objekt_Zaehler_Ausgang_Tag,
			R.string.Objekt_Zaehler_Ausgang_Woche,
			R.string.Objekt_Zaehler_Ausgang_Monat
	};

	// Array der Objekte Typen
	private final int[] m_Objekt_Typen = {
			9, // Eingang
			9, // Ausgang_Minute
			9, // Ausgang_Stunde
			9, // Ausgang_Tag
			9, // Ausgang_Woche
			9 // Ausgang_Monat
			
	};

	// Array der Objekte Flags
	private final int[] m_Objekt_Flags = {
			29, // Eingang
			11, // Ausgang_Minute
			11, // Ausgang_Stunde
			11, // Ausgang_Tag
			11, // Ausgang_Woche
			11 // Ausgang_Monat
			
	};
	
		/**
		 * Konstruktur
		 *
		 * @param parameter , UUID
		 * @param _handler  , empfaengt die Differenzwerte
		 * @param _context
		 */
	public Utility_Zaehler_DPT9(String[] parameter, Handler _handler, Context _context) {

		handler = _handler;
		
		// parameter[0] must exist; its UUID separates this counter's keys from those of other
		// counters.
		persistenterKeyAktuell = "sytaVik_Zaehler_Aktuell" + parameter[INDEX_PARAMETER_UUID];
		
		persistenterKeyMinute = "sytaVik_Zaehler_DPT9_Min" + parameter[INDEX_PARAMETER_UUID];
		persistenterKeyStunde = "sytaVik_Zaehler_DPT9_Std" + parameter[INDEX_PARAMETER_UUID];
		persistenterKeyTag = "sytaVik_Zaehler_DPT9_Day" + parameter[INDEX_PARAMETER_UUID];
		persistenterKeyWoche = "sytaVik_Zaehler_DPT9_Week" + parameter[INDEX_PARAMETER_UUID];
		persistenterKeyMonat = "sytaVik_Zaehler_DPT9_Month" + parameter[INDEX_PARAMETER_UUID];
		
		// A single editor is reused; apply() updates memory immediately and writes the file in the
		// background.
		sharedPreferences = _context.getSharedPreferences(_context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
	}

	
	/**
	 * Returns the array field directly, so changes by the caller affect this object.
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
	 * Reacts only to object 0. A comma is replaced by a point, so "7,5" is stored as 7.5; if
	 * parsing fails, only a log entry is written and the old reading remains.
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
		
		// When nothing was ever received, the default Float.MAX_VALUE skips the whole update.
		aktuellenWert = sharedPreferences.getFloat(persistenterKeyAktuell, Float.MAX_VALUE);
		
		if(aktuellenWert != Float.MAX_VALUE) {
		
			float wert = sharedPreferences.getFloat(persistenterKeyMinute, Float.MAX_VALUE);
			
			// The first call only sets the baseline, without sending a difference.
			if (wert != Float.MAX_VALUE) {

				// For example a baseline of 80.0 and a reading of 83.5 send "3.5" with id as arg1.
				float differenz = aktuellenWert - wert;
				handler.sendMessage(Message.obtain(null, 1200,
						id, Objekt_Zaehler_Ausgang_Minute, Float.toString(differenz)));
			}


			// Updated after every call, so the next difference starts from this reading.
			editor.putFloat(persistenterKeyMinute, aktuellenWert);
			editor.apply();
		}
	}
	
	/**
	 * Works on aktuellenWert as set by minute(), so it must be called after minute() in the same
	 * tick.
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
	
	
	/**
	 * Same pattern with the weekly baseline key.
	 */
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
