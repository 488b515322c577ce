/*
 * Derives consumption per minute, hour, day, week and month from a meter reading.
 * kommunikationsobjekt_empfangen stores the reading from object 0 in SharedPreferences. minute()
 * loads it into aktuellenWert, which stunde(), tag(), woche() and monat() then use, so minute()
 * has to be called before them. Each period subtracts its stored baseline, sends the result to the
 * handler as message 1200 and saves the reading as the next baseline; Float.MAX_VALUE stands for
 * "no value stored".
 */
package com.sytavik.knxpressoutility.utilitys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.sytavik.knxpressoutility.MainApplication;
import com.sytavik.knxpressoutility.R;

public class Utility_Zaehler_DPT14 {

	private int id;
	final static String TAG = "Utility_Zaehler_DPT14 : ";

	/**
	 * Set only by minute(); the other four period methods rely on this cached value.
	 */
	private float aktuellenWert;

	/**
	 * This key carries no DPT14 part, so counter classes built with the same UUID share one stored
	 * reading, while their period keys stay separate.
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
	 * These numbers go out as arg2 of message 1200 and are the positions in the three arrays
	 * below.
	 */
	private static final int Objekt_Zaehler_Ausgang_Minute = 1;
	private static final int Objekt_Zaehler_Ausgang_Stunde = 2;
	private static final int Objekt_Zaehler_Ausgang_Tag = 3;
	private static final int Objekt_Zaehler_Ausgang_Woche = 4;
	private static final int Objekt_Zaehler_Ausgang_Monat = 5;

	// Array der Name fuer die Kommunikationsobjekte
	private final int[] m_Objekt_Namen = {
			R.string.Objekt_Zaehler_Eingang,
			R.string.Objekt_Zaehler_Ausgang_Minute,
			R.string.Objekt_Zaehler_Ausgang_Stunde,
			R.string.Objekt_Zaehler_Ausgang_Tag,
			R.string.Objekt_Zaehler_Ausgang_Woche,
			R.string.Objekt_Zaehler_Ausgang_Monat
	};

	// Array der Typen fuer die Kommunikationsobjekte
	private final int[] m_Objekt_Typen = {
			14, // Eingang
			14, // Ausgang_Minute
			14, // Ausgang_Stunde
			14, // Ausgang_Tag
			14, // Ausgang_Woche
			14 // Ausgang_Monat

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
	 * Konstruktur
	 * <p>
	 * 
	 * @param parameter  ...uuid
	 * @param _handler , empfaengt die Differenzwerte
	 * @param _context
	 */
	public Utility_Zaehler_DPT14(String[] parameter, Handler _handler, Context _context) {

		handler = _handler;

		// The UUID at parameter[0] is appended to every key; an empty parameter array throws here.
		persistenterKeyAktuell = "sytaVik_Zaehler_Aktuell" + parameter[INDEX_PARAMETER_UUID];

		persistenterKeyMinute = "sytaVik_Zaehler_DPT14_Min" + parameter[INDEX_PARAMETER_UUID];
		persistenterKeyStunde = "sytaVik_Zaehler_DPT14_Std" + parameter[INDEX_PARAMETER_UUID];
		persistenterKeyTag = "sytaVik_Zaehler_DPT14_Day" + parameter[INDEX_PARAMETER_UUID];
		persistenterKeyWoche = "sytaVik_Zaehler_DPT14_Week" + parameter[INDEX_PARAMETER_UUID];
		persistenterKeyMonat = "sytaVik_Zaehler_DPT14_Month" + parameter[INDEX_PARAMETER_UUID];

		// The editor is created once and reused; apply() makes the change visible in memory
		// immediately and saves it asynchronously.
		sharedPreferences = _context.getSharedPreferences(_context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
	}

	/**
	 * Hands out the field itself, not a copy.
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
	 * Only object 0 counts. "12,75" becomes "12.75" before parsing; a value that cannot be parsed
	 * is logged and leaves the stored reading unchanged.
	 */
	public void kommunikationsobjekt_empfangen(String[] Werte, boolean[] state) {

		if (state[Objekt_Zaehler_Eingang]) {
			try {

				float wert_stand = Float.parseFloat(Werte[Objekt_Zaehler_Eingang].replaceAll(",", "."));

				editor.putFloat(persistenterKeyAktuell, wert_stand);
				editor.apply();

			} catch (Exception e) {
				MainApplication.Logger.error(TAG + "Fehler bei umwandlung String nach float wert: " + Werte[Objekt_Zaehler_Eingang] + "   e: " + e);
			}
		}
	}

	/*
	 * minute() liest den aktuellen Zaehlerstand, die anderen Zeitraeume verwenden diesen Wert
	 */
	public void minute() {

		// Float.MAX_VALUE is returned when no reading has ever been stored, and then nothing is
		// sent or saved.
		aktuellenWert = sharedPreferences.getFloat(persistenterKeyAktuell, Float.MAX_VALUE);

		if (aktuellenWert != Float.MAX_VALUE) {

			float wert = sharedPreferences.getFloat(persistenterKeyMinute, Float.MAX_VALUE);

			// No baseline yet on the first call, so only the baseline is written below.
			if (wert != Float.MAX_VALUE) {

				// For example 250.0 now minus a baseline of 247.5 sends "2.5", with id as arg1 and
				// the output number as arg2.
				float differenz = aktuellenWert - wert;
				handler.sendMessage(Message.obtain(null, 1200,
						id, Objekt_Zaehler_Ausgang_Minute, Float.toString(differenz)));
			}

			// Always written, so each difference covers exactly one call interval.
			editor.putFloat(persistenterKeyMinute, aktuellenWert);
			editor.apply();
		}
	}

	/**
	 * Reads the value cached by minute(); without a minute() call in the same tick it works with
	 * an older reading.
	 */
	public void stunde() {

		if (aktuellenWert != Float.MAX_VALUE) {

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

		if (aktuellenWert != Float.MAX_VALUE) {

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

		if (aktuellenWert != Float.MAX_VALUE) {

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

	/**
	 * Same steps as the other periods, with its own monthly baseline key.
	 */
	public void monat() {

		if (aktuellenWert != Float.MAX_VALUE) {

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
