/*
 * Tracks the largest and smallest value seen on a DPT9 input and publishes them on two output
 * objects, with a 1-bit reset object. DPT9_Ungueltig marks "no value yet" for both, and both are
 * stored as floats in SharedPreferences under keys built from the UUID parameter, so they survive
 * restarts. set_ID records the index and at once sends both current values.
 */
package com.sytavik.knxpressoutility.utilitys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.sytavik.knxpressoutility.MainApplication;
import com.sytavik.knxpressoutility.R;

public class Utility_MaxMin extends Utlitys4Utilty {

	final private String TAG = "Utility_MaxMin : ";
	final private Handler handler;

	//DPT Daten
	public static final double DPT9_Min = -671088.64d;
	public static final double DPT9_Ungueltig = 670760.96d;


	//Parameter
	final int INDEX_PARAMETER_UUID = 0;

	private final String[] m_parameter;
	private final String persistenterKeyMax;
	private final String persistenterKeyMin;
	private double max;
	private double min;
	private final SharedPreferences.Editor editor;

	//Kommunikationsobjekte
	private final static int INPUT = 0;

	private final static int MAX = 1;
	private final static int MIN = 2;
	private final static int RESET = 3;

	private int id;     //gemerkte Index

	private final int[] m_Objekt_Namen = {R.string.Objekt_MaxMin_Input, R.string.Objekt_MaxMin_Max, R.string.Objekt_MaxMin_Min, R.string.Objekt_MaxMin_Reset};
	private final int[] m_Objekt_Typen = {9, 9 /*DPT9*/, 9 /*DPT9*/, 1};
	private final int[] m_Objekt_Flags = {29, 11,
			11, 29};

	public Utility_MaxMin(String[] m_parameter, Handler handler, Context context) {
		this.handler = handler;
		this.m_parameter = m_parameter;

		// gesicherte Werte einlesen
		persistenterKeyMax = "sytaVik_MaxMin_Max" + m_parameter[INDEX_PARAMETER_UUID];
		persistenterKeyMin = "sytaVik_MaxMin_Min" + m_parameter[INDEX_PARAMETER_UUID];
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		editor = settings.edit();
		// Values are stored as float, and at this size a float cannot hold 670760.96 exactly, so
		// any read value above 670760 is snapped back to the exact marker used in the comparisons.
		max = settings.getFloat(persistenterKeyMax,(float)DPT9_Ungueltig);
		min = settings.getFloat(persistenterKeyMin,(float)DPT9_Ungueltig);
		if (max > 670760){
			max = DPT9_Ungueltig;
		}
		if (min > 670760){
			min = DPT9_Ungueltig;
		}
	}
	@Override
	public int[] get_Objekt_Namen() {
		return m_Objekt_Namen;
	}
	@Override
	public int[] get_Objekt_Typen() {
		return m_Objekt_Typen;
	}
	@Override
	public int[] get_Objekt_Flags() {
		return m_Objekt_Flags;
	}

	public int get_ID(){
		return id;
	}
	public void set_ID(int value){
		id = value;
		handler.sendMessage(Message.obtain(null, 1200, id, MAX, Double.toString(max)));
		handler.sendMessage(Message.obtain(null, 1200, id, MIN, Double.toString(min)));

	}
	private void resetMinMax(){
		max = DPT9_Ungueltig;
		min = DPT9_Ungueltig;
		saveValue(max, min);
	}

	@Override
	public void kommunikationsobjekt_empfangen(String[] obj_wert, boolean[] obj_update_flag) {
		// The length check lets a call with fewer than four flags skip the reset without an index
		// error.
		if (obj_update_flag.length > RESET){
			if (obj_update_flag[RESET]){
				// Only the exact string "1" resets; since the reset runs before the input, a new
				// input in the same call becomes the first value.
				if (obj_wert[RESET].equals("1")){
					resetMinMax();
					handler.sendMessage(Message.obtain(null, 1200, id, MAX, Double.toString(max)));
					handler.sendMessage(Message.obtain(null, 1200, id, MIN, Double.toString(min)));
				}
			}
		}

		if (obj_update_flag[INPUT]) {
			if (obj_wert[INPUT] != null) {
				try {
					double dValue = Double.parseDouble(obj_wert[INPUT]);
					// The marker itself is never taken as a measurement.
					if (dValue!= DPT9_Ungueltig) {
						//Max
						if (DPT9_Ungueltig == max) {
							max = DPT9_Min;
						}
						double tempMax = Math.max(max, dValue);
						boolean save = false;
						if (max != tempMax){
							max = tempMax;
							save = true;
							handler.sendMessage(Message.obtain(null, 1200, id, MAX, Double.toString(max)));
						}
						//Min
						double tempMin = Math.min(min, dValue);
						if (min != tempMin){
							min = tempMin;
							save = true;
							handler.sendMessage(Message.obtain(null, 1200, id, MIN, Double.toString(min)));
						}
						// One save covers both when a single value changes max and min together,
						// as the first value does.
						if (save){
							saveValue(max, min);
						}
					}
				} catch (Exception e) {
					MainApplication.Logger.error(TAG + "Objektwert: " + obj_wert[INPUT]   + "   e:" + e);
				}
			}	else {
				MainApplication.Logger.error(TAG + "Objektwert = null  Index INPUT");
			}
		}
	}

	private void saveValue(double max, double min){
		editor.putFloat(persistenterKeyMax, (float)max);
		editor.putFloat(persistenterKeyMin, (float)min);
		editor.apply();
	}
}
