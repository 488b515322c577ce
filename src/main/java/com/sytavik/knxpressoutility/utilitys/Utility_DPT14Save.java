package com.sytavik.knxpressoutility.utilitys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.sytavik.knxpressoutility.R;

/**
 * Keeps the last valid text of each of ten objects in shared preferences and replays it when
 * set_ID runs.
 */
public class Utility_DPT14Save
{


    final int INDEX_PARAMETER_WERT_SENDEN=0; //Wenn true, dann sollen nach dem Start gespeicherte Werte gesendet werden
    final int INDEX_PARAMETER_UUID=1;  //Eindeutige UUID

    private final String m_parameter[];

    private final Handler m_handler;

    // Definiere die eigenschaften der Kommunikationsobjekte

    private final int AnzahlWerte=10; //Anzahl der Kommunikationsobjekte bzw. Anzahl der Stellen im Array
    private final int []      m_Objekt_Namen=new int[AnzahlWerte];          // StringID aus den STRINGS der Zeichenketten
    private final int []      m_Objekt_Typen=new int[AnzahlWerte];          // Types of the objects of this utility                 
    private final int []      m_Objekt_Flags=new int[AnzahlWerte];

    private final String []      m_WerteDPT14=new String[AnzahlWerte]; //Stored values of the communication objects
    private int              m_ID;

    private final String persistenterKeyDPT14;
    private final SharedPreferences m_sharedPrefManager;
    private final SharedPreferences.Editor m_sharedPrefEditor;

    public Utility_DPT14Save(String[] pParameter, Handler pHandler, Context pContext)
    {
        m_handler = pHandler;
        m_parameter = pParameter;
        // building up a key for sharedpreferences from the UUID
        persistenterKeyDPT14 = "sytaVik_2ByteSave_2Byte" + m_parameter[INDEX_PARAMETER_UUID];
        // The key prefix is the same string that Utility_2ByteSave and Utility_DPT9Save use, so
        // instances with the same UUID read and write the same entries.
        m_sharedPrefManager = pContext.getSharedPreferences(pContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        m_sharedPrefEditor = m_sharedPrefManager.edit();


        //Set standard object names, types and flags
        for(int i=0;i<m_Objekt_Namen.length;i++)
        {
            m_Objekt_Namen[i] = R.string.Objekt_DPT14Save_DPT14;
            m_Objekt_Typen[i] = 14;
            m_Objekt_Flags[i] = 31;

        }
    }

    /**
     * Returns the internal array, not a copy, so caller edits change this object.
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
     * Sends each stored value with arg1 the ID and arg2 the slot. An empty string counts as not
     * stored, and "0" is then sent only if parameter 0 is exactly "true".
     */
    public void set_ID(int ID)
    {
        m_ID=ID;

        //init objects, if there is already a value saved in sharedpreferences
        for(int i=0;i<AnzahlWerte;i++)
        {
            m_WerteDPT14[i] = m_sharedPrefManager.getString(persistenterKeyDPT14 + i,"");
            if(!m_WerteDPT14[i].isEmpty())
                m_handler.sendMessage(Message.obtain(null, 1200, ID, i, m_WerteDPT14[i] ));
            else
                if(m_parameter[INDEX_PARAMETER_WERT_SENDEN].equals("true"))
                    m_handler.sendMessage(Message.obtain(null, 1200, ID, i, Integer.toString(0) ));
        }
    }

    public void kommunikationsobjekt_empfangen(String[] KommunikationsobjektWerte, boolean[] pGueltigeWerte)
    {
        // There is no change check and no try here. Every valid value is written and applied, and
        // an index past 9 or a shorter pGueltigeWerte throws to the caller.
        for(int i=0; i<KommunikationsobjektWerte.length; i++)
        {
            if(pGueltigeWerte[i] == true)
            {
                m_WerteDPT14[i] = KommunikationsobjektWerte[i];
                m_sharedPrefEditor.putString(persistenterKeyDPT14 + i, m_WerteDPT14[i]);
                m_sharedPrefEditor.apply();
            }
        }
    }
}
