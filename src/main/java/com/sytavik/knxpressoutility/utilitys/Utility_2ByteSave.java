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
public class Utility_2ByteSave {


    final int INDEX_PARAMETER_WERT_SENDEN=0; //Wenn true, dann sollen nach dem Start gespeicherte Werte gesendet werden
    final int INDEX_PARAMETER_UUID=1;  //Eindeutige UUID

    /**
     * Index 0 is the send-on-start switch and index 1 the UUID. The constructor reads index 1, so
     * the parameter array needs at least two entries.
     */
    private final String m_parameter[];

    private final Handler m_handler;

    // Definiere die eigenschaften der Kommunikationsobjekte

    private final int AnzahlWerte=10; //Anzahl der Kommunikationsobjekte bzw. Anzahl der Stellen im Array
    private final int []      m_Objekt_Namen=new int[AnzahlWerte];          // StringID aus den STRINGS der Zeichenketten
    private final int []      m_Objekt_Typen=new int[AnzahlWerte];          // Typen der Objekte dieses Utilitys                 
    private final int []      m_Objekt_Flags=new int[AnzahlWerte];

    private final String []      m_Werte2Byte=new String[AnzahlWerte]; //Gespeicherte Werte der Kommunikationsobjekte
    private int              m_ID;

    private final String persistenterKey2Byte;
    private final SharedPreferences m_sharedPrefManager;
    private final SharedPreferences.Editor m_sharedPrefEditor;

    public Utility_2ByteSave(String[] pParameter, Handler pHandler, Context pContext)
    {
        m_handler = pHandler;
        m_parameter = pParameter;
        // sharedpreferences muss eindeutigen Key erzeugen
        persistenterKey2Byte = "sytaVik_2ByteSave_2Byte" + m_parameter[INDEX_PARAMETER_UUID];
        // This preferences file is shared by all save utilities, so keys are prefix + UUID + slot.
        // For example, UUID "ab" and slot 2 give "sytaVik_2ByteSave_2Byteab2".
        m_sharedPrefManager = pContext.getSharedPreferences(pContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        m_sharedPrefEditor = m_sharedPrefManager.edit();


        //Default Objektnamen, Typen, Flags        
        for(int i=0;i<m_Objekt_Namen.length;i++)
        {
            m_Objekt_Namen[i] = R.string.Objekt_2ByteSave_2Byte;

            m_Objekt_Typen[i] = 7;
            m_Objekt_Flags[i] = 31;

        }
    }

    /**
     * Returns the internal array itself; a caller that changes it changes this object.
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
     * Call this before values arrive. It fills the cache that the receive loop compares with,
     * since the slots are null before it runs.
     */
    public void set_ID(int ID)
    {
        m_ID=ID;

        //init Objekte, falls bereits ein vorheriger Wert persistent gespeichert wurde
        for(int i=0;i<AnzahlWerte;i++)
        {
            // The empty string stands for nothing stored, so a received empty value counts as
            // absent after a restart.
            m_Werte2Byte[i] = m_sharedPrefManager.getString(persistenterKey2Byte + i,"");
            // The stored text is sent as is, with arg1 the utility ID and arg2 the slot. Otherwise
            // "0" is sent only if parameter 0 is exactly "true".
            if(!m_Werte2Byte[i].isEmpty())
                m_handler.sendMessage(Message.obtain(null, 1200, ID, i, m_Werte2Byte[i] ));
            else
                if(m_parameter[INDEX_PARAMETER_WERT_SENDEN].equals("true"))
                    m_handler.sendMessage(Message.obtain(null, 1200, ID, i, Integer.toString(0) ));
        }
    }

    public void kommunikationsobjekt_empfangen(String[] KommunikationsobjektWerte, boolean[] pGueltigeWerte)
    {
        boolean m_s_Puffer = false;

        // pGueltigeWerte must be at least as long as the value array. An index past 9 throws
        // inside the try, and that slot is skipped.
        for(int i=0; i<KommunikationsobjektWerte.length; i++)
        {
            if(pGueltigeWerte[i] == true)
            {
                try
                {
                    // prüfe ob der Wert wirklich geändert wurde
                    if(m_Werte2Byte[i].equals(KommunikationsobjektWerte[i]) == false)
                    {
                        //neue Werte sichern
                        m_Werte2Byte[i] = KommunikationsobjektWerte[i];
                        // The check is textual, so "7" and "07" differ and both get written.
                        m_sharedPrefEditor.putString(persistenterKey2Byte + i, m_Werte2Byte[i]);
                        m_s_Puffer = true;
                    }
                    m_sharedPrefEditor.apply();
                }
                catch(Exception e) {};
            }
        }

        if(m_s_Puffer == true)
        {
            m_sharedPrefEditor.apply();
        }
    }
}
