package com.sytavik.knxpressoutility.utilitys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.sytavik.knxpressoutility.R;

/*
===========================================================================
Diese Klasse stellt ein Utility bereit, welches es aktiviert,eine An/Aus-Information zu speichern.
========================================================================== 
*/
public class Utility_1BitSave {


    /**
     * Index 0 is the send-on-start switch and index 1 the UUID. The constructor reads index 1, so
     * the parameter array needs at least two entries.
     */
    final int INDEX_PARAMETER_WERT_SENDEN=0; //Wenn true, dann sollen nach dem Start gespeicherte Werte gesendet werden
    final int INDEX_PARAMETER_UUID=1;  //Eindeutige UUID

    private final String m_parameter[];

    private final Handler m_handler;

    // Definiere die eigenschaften der Kommunikationsobjekte

    private final int AnzahlWerte=10; //Anzahl der Kommunikationsobjekte
    private final int[]      m_Objekt_Namen=new int[AnzahlWerte];    // StringID aus den STRINGS der Zeichenketten
    private final int[]      m_Objekt_Typen=new int[AnzahlWerte];    // Typen der Objekte dieses Utilitys                 
    private final int[]      m_Objekt_Flags=new int[AnzahlWerte];

    private final int[]      m_Werte1Bit=new int[AnzahlWerte]; //Status aller Bits
    private int              m_ID;

    private final String persistenterKey1Bit;
    private final SharedPreferences m_sharedPrefManager;
    private final SharedPreferences.Editor m_sharedPrefEditor;


    public Utility_1BitSave(String[] parameter,Handler handler, Context context)
    {
        m_handler = handler;
        m_parameter = parameter;
        // sharedpreferences muss eindeutigen Key erzeugen
        persistenterKey1Bit = "sytaVik_1BitSave_1Bit" + m_parameter[INDEX_PARAMETER_UUID];
        // Every save utility opens this one file, so keys differ only by prefix, UUID and slot.
        // For example, UUID "ab" and slot 3 give "sytaVik_1BitSave_1Bitab3".
        m_sharedPrefManager = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        m_sharedPrefEditor = m_sharedPrefManager.edit();

        //Default Objektnamen, Typen, Flags       
        for(int i=0;i<m_Objekt_Namen.length;i++)
        {
            m_Objekt_Namen[i] = R.string.Objekt_1BitSave_1Bit;
            m_Objekt_Typen[i] = 1;
            m_Objekt_Flags[i] = 31;
        }
    }

    /**
     * Returns the internal array itself, so changes made by the caller change this object.
     */
    public int[] get_Objekt_Namen()
    {
        return m_Objekt_Namen;
    }

    public int []get_Objekt_Typen()
    {
        return m_Objekt_Typen;
    }

    public int []get_Objekt_Flags()
    {
        return m_Objekt_Flags;
    }

    public int get_ID()
    {
        return m_ID;
    }

    /**
     * Call this before values arrive. It fills the cache that the receive loop compares against
     * and announces each slot once.
     */
    public void set_ID(int ID)
    {
        m_ID=ID;

        //init Objekte, falls bereits ein vorheriger Wert persistent gespeichert wurde
        for(int i=0;i<AnzahlWerte;i++)
        {
            // -1 marks an empty slot, so a stored -1 is treated the same as nothing stored.
            m_Werte1Bit[i] = m_sharedPrefManager.getInt(persistenterKey1Bit + i, -1);
            // A stored value is sent as text, with arg1 the utility ID and arg2 the slot.
            // Otherwise "0" is sent only when parameter 0 equals exactly "true".
            if(m_Werte1Bit[i] != -1)
                m_handler.sendMessage(Message.obtain(null, 1200, ID, i, Integer.toString(m_Werte1Bit[i]) ));
            else
                if(m_parameter[INDEX_PARAMETER_WERT_SENDEN].equals("true"))
                    m_handler.sendMessage(Message.obtain(null, 1200, ID, i, Integer.toString(0) ));
        }
    }

    public void kommunikationsobjekt_empfangen(String[] KommunikationsobjektWerte, boolean[] pGueltigeWerte)
    {
        boolean m_s_Puffer = false;

        // pGueltigeWerte must be at least as long as the value array. Non-numeric text or an index
        // past 9 throws inside the try, and that slot is skipped.
        for(int i=0; i<KommunikationsobjektWerte.length; i++)
        {
            if(pGueltigeWerte[i] == true)
            {
                try
                {
                    int wert = Integer.parseInt(KommunikationsobjektWerte[i]);
                    // Only a changed value is written, so repeated telegrams with the same value
                    // cause no write.
                    if(m_Werte1Bit[i] != wert)
                    {
                        m_Werte1Bit[i] = wert;
                        m_sharedPrefEditor.putInt(persistenterKey1Bit + i, m_Werte1Bit[i]);
                        m_s_Puffer = true;
                    }
                    m_sharedPrefEditor.apply();
                }
                catch(Exception e) {}
            }
        }

        if(m_s_Puffer == true)
        {
            m_sharedPrefEditor.apply();

        }
    }
}
