/*
 * Takes a 16-bit input object value, ANDs it with a hex mask from the first parameter, and reports
 * the result as a 1-bit output: "1" if any masked bit is set, else "0". The result goes out as a
 * handler Message carrying this instance's id and the output index.
 */
package com.sytavik.knxpressoutility.utilitys;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sytavik.knxpressoutility.MainApplication;
import com.sytavik.knxpressoutility.R;

public class Utility_16BitMaske extends Utlitys4Utilty
{
	private final Handler        handler;
	private final String[]       m_parameter;
	/**
	 * Stays 0 until set_ID is called; it is sent as arg1 of each output message.
	 */
	private int             id;
	private final String		 TAG="Utility_16BitMaske : ";
	final int             INDEX_PARAMETER_MASKE     =0;
	/**
	 * Indices into the object arrays below and into the value and updated arrays passed in: 0 is
	 * the input, 1 the output.
	 */
	private static final int EINGANG =0;
	private static final int AUSGANG=1;
	private final int m_Objekt_Namen[]=	{
			R.string.Objekt_16BitEingang,
			R.string.Objekt_1BitAusgang
	};
	private final int m_Objekt_Typen[]=	{5,1};
	private final int m_Objekt_Flags[]=	{29,11};
	
	////////////////////////////////////////////////////////////////////////////////////
	//
	//                   V   public Funktionen
	//
	////////////////////////////////////////////////////////////////////////////////////
	public Utility_16BitMaske(String[] m_parameter, Handler handler, Context context)
	{
		this.handler=handler;
		this.m_parameter=m_parameter;
	}

	public int[] get_Objekt_Namen()
	{
		return m_Objekt_Namen;
	}

	public int[] get_Objekt_Typen()
	{
		return m_Objekt_Typen;
	}

	public int[] get_Objekt_Flags()
	{
		return m_Objekt_Flags;
	}

	public int get_ID()
	{
		return id;
	}

	public void set_ID(int id)
	{
		this.id=id;
	}

	/**
	 * Acts only when the input slot is flagged as updated. The mask is parsed as hex and the value
	 * as decimal. Mask "00F0" is 240, so value 48 (0x30) & 240 = 48 and "1" is sent, while value
	 * 4096 & 240 = 0 and "0" is sent. A non-numeric mask or value throws NumberFormatException,
	 * which is logged, and nothing is sent.
	 */
	public void kommunikationsobjekt_empfangen(String[] m_Objekt_Wert, boolean[] m_Objekt_Aktualisiert)
	{
		if (m_Objekt_Aktualisiert[EINGANG])
		{
			try
			{
				int maske=Integer.parseInt(m_parameter[INDEX_PARAMETER_MASKE],16);
				int wert=Integer.parseInt(m_Objekt_Wert[EINGANG]);
				int ausgang_wert = wert & maske;
				if (ausgang_wert == 0)
				{
					handler.sendMessage(Message.obtain(null, 1200, id, AUSGANG, "0"));
				}
				else
				{
					handler.sendMessage(Message.obtain(null, 1200, id, AUSGANG, "1"));
				}
			}
			catch (Exception ee)
			{
				MainApplication.Logger.error(TAG+"Objektwert: " + m_Objekt_Wert[EINGANG] + "   NOK  e:" + ee);
			}

		}
	}
}
