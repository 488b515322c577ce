package com.sytavik.knxpressoutility.utilitys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.sytavik.knxpressoutility.R;

/*
===========================================================================
Diese Klasse stellt ein Utility bereit, welches es aktiviert, Byte in einem Array zu speichern.
========================================================================== 
*/
public class Utility_DPT9Save {


    final int INDEX_PARAMETER_WERT_SENDEN=0; //Wenn true, dann sollen nach dem Start gespeicherte Werte gesendet werden
    final int INDEX_PARAMETER_UUID=1;  //Eindeutige UUID

    /**
     * Index 0 is the send-on-start switch and index 1 the UUID. The constructor reads index 1, so
     * at least two entries are needed.
     */
    private final String[] m_parameter;

    private final Handler m_handler;

    // Definiere die eigenschaften der Kommunikationsobjekte

    private final int AnzahlWerte=10; //Anzahl der Kommunikationsobjekte bzw. Anzahl der Stellen im Array
    private final int[]      m_Objekt_Namen=new int[AnzahlWerte];          // StringID aus den STRINGS der Zeichenketten
    private final int[]      m_Objekt_Typen=new int[AnzahlWerte];          // Typen der Objekte dieses Utilitys                 
    private final int[]      m_Objekt_Flags=new int[AnzahlWerte];

    private final String[]      m_WerteDPT9=new String[AnzahlWerte]; //Gespeicherte Werte der Kommunikationsobjekte
    private int              m_ID;

    private final String persistenterKeyDPT9;
    private final SharedPreferences m_sharedPrefManager;
    private final SharedPreferences.Editor m_sharedPrefEditor;

    public Utility_DPT9Save(String[] pParameter,Handler pHandler, Context pContext)
    {
        m_handler = pHandler;
        m_parameter = pParameter;
        // sharedpreferences muss eindeutigen Key erzeugen
        persistenterKeyDPT9 = "sytaVik_2ByteSave_2Byte" + m_parameter[INDEX_PARAMETER_UUID];
        // Keys are prefix + UUID + slot, and the prefix is the same one Utility_2ByteSave and
        // Utility_DPT14Save use. For example, UUID "ab" and slot 1 give
        // "sytaVik_2ByteSave_2Byteab1" for all three.
        m_sharedPrefManager = pContext.getSharedPreferences(pContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        m_sharedPrefEditor = m_sharedPrefManager.edit();


        //Default Objektnamen, Typen, Flags        
        for(int i=0;i<m_Objekt_Namen.length;i++)
        {
            m_Objekt_Namen[i] = R.string.Objekt_DPT9Save_DPT9;

            m_Objekt_Typen[i] = 9;
            m_Objekt_Flags[i] = 31;

        }
    }

    /**
     * Returns the internal array itself, so changes by the caller affect this object.
     */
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
        return m_ID;
    }

    /**
     * Announces each slot once, with arg1 the ID and arg2 the slot index.
     */
    public void set_ID(int ID)
    {
        m_ID=ID;

        //init Objekte, falls bereits ein vorheriger Wert persistent gespeichert wurde
        for(int i=0;i<AnzahlWerte;i++)
        {
            // An empty string means nothing stored, so a received empty value is treated as absent
            // after a restart. "0" is sent for it only when parameter 0 is exactly "true".
            m_WerteDPT9[i] = m_sharedPrefManager.getString(persistenterKeyDPT9 + i,"");
            if(!m_WerteDPT9[i].isEmpty())
                m_handler.sendMessage(Message.obtain(null, 1200, ID, i, m_WerteDPT9[i] ));
            else
                if(m_parameter[INDEX_PARAMETER_WERT_SENDEN].equals("true"))
                    m_handler.sendMessage(Message.obtain(null, 1200, ID, i, Integer.toString(0) ));
        }
    }

    public void kommunikationsobjekt_empfangen(String[] KommunikationsobjektWerte, boolean[] pGueltigeWerte)
    {
        // Without a change check or try, every valid value is written and applied. An index past 9
        // or a shorter pGueltigeWerte throws to the caller.
        for(int i=0; i<KommunikationsobjektWerte.length; i++)
        {
            if(pGueltigeWerte[i] == true)
            {
                m_WerteDPT9[i] = KommunikationsobjektWerte[i];
                m_sharedPrefEditor.putString(persistenterKeyDPT9 + i, m_WerteDPT9[i]);
                m_sharedPrefEditor.apply();
            }
        }
    }
}
