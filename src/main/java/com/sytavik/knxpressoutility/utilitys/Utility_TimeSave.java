/*
 * Keeps a timestamp in shared preferences and publishes it to the framework handler. set_ID
 * supplies the id carried by each handler message and republishes any stored time. A received "1"
 * stores and publishes the current time, and a received "0" stores and publishes 0.
 */
package com.sytavik.knxpressoutility.utilitys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.sytavik.knxpressoutility.R;

public class Utility_TimeSave {

	private final int[] m_Objekt_Namen;
	private final int[] m_Objekt_Typen;
	private final int[] m_Objekt_Flags;
	final int INDEX_PARAMETER_UUID = 0;

	private static final int TIME = 0;
	private static final int RESET = 1;

	private int id;
	private final Handler handler;
	private final String persistenterKeyTime;
	private final SharedPreferences sharedPreferences;
	private final SharedPreferences.Editor editor;

	public Utility_TimeSave(final String[] parameters,
											    final Handler handler, final Context context) {

			   
		this.m_Objekt_Namen = new int[]{R.string.Objekt_TimeSave_Time,
										R.string.Objekt_TimeSave_Reset};
		this.m_Objekt_Typen = new int[]{19, 1};
		this.m_Objekt_Flags = new int[]{31, 29};

		this.handler = handler;

		// The UUID parameter is appended to the key, so instances with different UUIDs keep
		// separate times.
		this.persistenterKeyTime = "sytaVik_TimeSave_Time" + parameters[INDEX_PARAMETER_UUID];
		// persistente Konfiguration
		this.sharedPreferences = context.getSharedPreferences(context.getPackageName() +
																  "_preferences", Context.MODE_PRIVATE);
		this.editor = this.sharedPreferences.edit();

	}

	public int[] get_Objekt_Namen() {
		return this.m_Objekt_Namen;
	}

	public int[] get_Objekt_Typen() {
		return this.m_Objekt_Typen;
	}

	public int[] get_Objekt_Flags() {
		return this.m_Objekt_Flags;
	}

	public int get_ID() {
		return this.id;
	}

	public void set_ID(final int ID) {
		this.id = ID;
		// -1 means no stored time. A stored 0 from a reset is still sent, as "0".
		long saved = this.sharedPreferences.getLong(this.persistenterKeyTime, -1);
		if (saved != -1) {
			// Message what 1200 carries the id in arg1, the object index TIME in arg2 and the time
			// in milliseconds as a string.
			this.handler.sendMessage(Message.obtain(null, 1200,
									   this.id, TIME, Long.toString(saved)));
		}
	}

	public void kommunikationsobjekt_empfangen(final String[] values, final boolean[] changedState) {
		// changedState must have at least two entries; values other than "1" and "0" are ignored.
		if (changedState[RESET]) {
			if(values[RESET].equals("1")) {
				long time = System.currentTimeMillis();
				saveValue(time);
				this.handler.sendMessage(Message.obtain(null, 1200,
										   this.id, TIME, Long.toString(time)));
			} else if(values[RESET].equals("0")) {
				saveValue(0);
				this.handler.sendMessage(Message.obtain(null, 1200,
										   this.id, TIME, "0"));
			}
		}
	}

	private void saveValue(long value) {
		this.editor.putLong(persistenterKeyTime, value);
		// apply writes to disk asynchronously, while the in-memory value is visible at once.
		this.editor.apply();
	}
       
}
