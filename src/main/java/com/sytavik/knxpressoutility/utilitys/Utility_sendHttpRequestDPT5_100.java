package com.sytavik.knxpressoutility.utilitys;

import com.sytavik.knxpressoutility.MainApplication;
import com.sytavik.knxpressoutility.R;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Forwards up to ten received values as HTTP GET requests, one per value, each scaled to percent.
 */
public class Utility_sendHttpRequestDPT5_100 {
    private final int AnzahlWerte = 10;
    private final int m_Objekt_Namen[] = new int[AnzahlWerte]; //Namen der Objekte
    private final int m_Objekt_Typen[] = new int[AnzahlWerte]; //ob eingang oder ausgang
    private final int m_Objekt_Flags[] = new int[AnzahlWerte]; //Flags
    private final String TAG = "Utility_sendHttpRequestDPT5_100 : ";
    private final OkHttpClient client = new OkHttpClient();
    private final String[] m_parameter;
    private int id; //ID des Objektes
    private final ExecutorService executorService;
    
    final int INDEX_PARAMETER_Domain = 0;
    final int INDEX_PARAMETER_Pfad = 1;
    //ab diesem Index müssen die Paramter stehen um die werrte an den HttpClient zusenden zu können
    final int INDEX_PARAMETER_Wert_1 = 2;
    // hier gibt es eine nummer von Paramter werden immer um 1 Erhöht

    // KONSTRUKTOR
    public Utility_sendHttpRequestDPT5_100(String[] parameter) {
        // The array is kept as given: index 0 is the domain, 1 the path, and from 2 onward one
        // query name per value.
        m_parameter = parameter;

        // One worker thread, so requests are handed to the HTTP client in the order the values
        // arrive.
        executorService = Executors.newSingleThreadExecutor();
        
        //Hinforamtion was das Objekt kann hinterlegen
        for(int index=0; index<AnzahlWerte; index++){
            m_Objekt_Namen[index] = R.string.Objekt_sendHttpRequestDPT5_100_Value;
            m_Objekt_Typen[index] = 5; 
            m_Objekt_Flags[index] = 29; // 00011101 bedutet : Kommunikation, empfangen, uebertragen
        }
    }

    //get Funktionen
    public int[] get_Objekt_Namen() {return m_Objekt_Namen;}
    public int[] get_Objekt_Typen() {return m_Objekt_Typen;}
    public int[] get_Objekt_Flags() {return m_Objekt_Flags;}
    public int get_ID() {return id;}

    //set Funktionen
    public void set_ID(int _id){this.id=_id;}

    //Sendet für jeden gültigen Wert einen HTTP Request mit dem zugehörigen Parameter
    //Fehlt der Parameter für einen Wert, wird abgebrochen
    public void kommunikationsobjekt_empfangen(String[] data, boolean[] validFlag){
        //Wert prüfen
        for(int i=0; i< data.length;i++){
            // validFlag must be at least as long as data. Unflagged values send nothing.
            if(validFlag[i]){

                // auszuführende Url Zusammen setzen
                String url = m_parameter[INDEX_PARAMETER_Domain] + "/" + m_parameter[INDEX_PARAMETER_Pfad];
                //sicherstellen das es einen Parameter gibt
                if( m_parameter.length <= i + INDEX_PARAMETER_Wert_1 ||
                    m_parameter[i+INDEX_PARAMETER_Wert_1].isEmpty()){
                    MainApplication.Logger.error(TAG+ "Kein Paramter für {}. Wert",i+1);
                    return;
                }

                // Wert (0..255) in Prozent umrechnen und mit Parameter Zusammensetzen
                int Wert = Integer.parseInt(data[i])*100/255;

                // Gives a URL such as domain/path/?level=50.
                String Query = "/?" + m_parameter[i+INDEX_PARAMETER_Wert_1] +"=" + Wert;
                // die Funktion Sendet
                executorService.execute(()-> {
                    sendHttpRequst(url,Query);
                    MainApplication.Logger.info(TAG+ "gesedet:" + "{}/{}",url,Query);
                } );
            }
        }
    }
    
private void sendHttpRequst(String pUrl, String pQuery){
    try {
        Request request = new Request.Builder()
            .url(pUrl+pQuery)
            .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    MainApplication.Logger.error(TAG+ "client.newCall e: " + e);
                }

                @Override
                public void onResponse(Call call, Response response)
                {
                    // The body is never read, and closing the response releases the connection.
                    response.close();
                }
            });
        } catch (Exception e) {
            MainApplication.Logger.error(TAG+ "sendsendHttpRequestDPT5 e" + e);
        }
    
}

} // class
