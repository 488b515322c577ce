package com.sytavik.knxpressoutility.utilitys;

import android.os.Handler;
import android.os.Message;

import com.sytavik.knxpressoutility.MainApplication;
import com.sytavik.knxpressoutility.R;

/*
===========================================================================
Diese Klasse stellt ein Utility bereit, welches es aktiviert, 8Bit mit einer Maske zu bearbeiten.
Ist im eintreffenden Wert eines der in der Maske gesetzten Bits gesetzt, so wird 1 zum Ausgang gesendet,
ansonsten 0.
========================================================================== 
*/
public class Utility_8BitMaske extends Utlitys4Utilty{

    //Definiere den Index für die Eingangs/Ausgangsobjekt

    private final static int EINGANG = 0;// Index des Eingangsobjekts
    private final static int AUSGANG = 1;// Index des Ausgangsobjekts

    /**
     * The mask is read as hexadecimal without a prefix: "0C" gives 12, selecting bits 2 and 3,
     * while "0x0C" fails to parse.
     */
    final int INDEX_PARAMETER_MASKE=0; //Hexadezimalwert

    private final String m_parameter[];

    private final Handler m_handler;

    // Definiere die eigenschaften der Kommunikationsobjekte

    private final int [] m_Objekt_Namen={ R.string.Objekt_8BitEingang,R.string.Objekt_1BitAusgang };          // StringID aus den STRINGS der Zeichenketten
    private final int [] m_Objekt_Typen={ 5, 1 };          // Typen der Objekte dieses Utilitys                 
    private final int [] m_Objekt_Flags={ 29, 11 };

    private int m_ID;

    /**
     * Nothing is persisted; each output is computed only from the newest input.
     */
    public Utility_8BitMaske(String[] pParameter,Handler pHandler)
    {
        m_handler = pHandler;
        m_parameter = pParameter;
    }

    public int []get_Objekt_Namen()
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

    /**
     * Returns the internal parameter array, so changes made by the caller change the mask this
     * object uses.
     */
    public String []get_Parameter()
    {
        return m_parameter;
    }

    public int get_ID()
    {
        return m_ID;
    }

    public void set_ID(int ID)
    {
        m_ID=ID;
    }

    /**
     * Only the input slot is examined. Each valid input produces exactly one output message on
     * slot AUSGANG with the utility ID as arg1.
     */
    public void kommunikationsobjekt_empfangen(String[] KommunikationsobjektWerte, boolean[] pGueltigeWerte)
    {
        if(pGueltigeWerte[EINGANG] == true)       
        {
            // With mask 12 (1100), input 5 (0101) shares bit 2 and sends "1", while input 3 (0011)
            // shares none and sends "0".
            try
            {
                //Hole mir die Maske
                int iMaske = Integer.parseInt(m_parameter[INDEX_PARAMETER_MASKE],16);

                //Hole mir den Wert vom Kommunikationsobjekt
                int ikommunikationsobjektWerte = Integer.parseInt(KommunikationsobjektWerte[EINGANG]);

                //Prüfe ob ein Bit der Maske gesetzt ist und sende den entsprechenden Wert zum Ausgang
                if ((ikommunikationsobjektWerte & iMaske) == 0 )
                    m_handler.sendMessage(Message.obtain(null, 1200 ,m_ID, AUSGANG, "0" ));
                else
                    m_handler.sendMessage(Message.obtain(null, 1200 ,m_ID, AUSGANG,"1" ));
            }
            catch(Exception e)
            {
                // A non-integer input or an invalid hex mask ends here; the error is logged and no
                // output is sent.
                MainApplication.Logger.error("Utility_8BitMaske : Objektwert: " + KommunikationsobjektWerte[EINGANG] + "   NOK" + "  e:" + e);
            }
        }
    }
}
