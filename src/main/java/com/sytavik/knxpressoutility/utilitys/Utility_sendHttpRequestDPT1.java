/*
 * Sends an HTTP GET request for each incoming switch value that is flagged as new. The constructor
 * sets up ten objects of type 1 under one name. kommunikationsobjekt_empfangen builds the URL from
 * the domain in parameter[0], the path in parameter[1] and the query name at parameter[2 + index],
 * then hands it to one background thread, which passes the request to OkHttp to send
 * asynchronously.
 */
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

public class Utility_sendHttpRequestDPT1 {

    private final String TAG = "Utility_sendHttpRequestDPT1 : ";

    private final String[] m_parameter;
    
    private int id;
       
	// Nummern der Parameter und Werte
	final int INDEX_PARAMETER_Domain = 0;
	final int INDEX_PARAMETER_Pfad = 1;
	final int INDEX_PARAMETER_Wert_1 = 2;
	
	/**
	 * Ten objects; the values at index 0 to 9 use the parameter names at positions 2 to 11.
	 */
	private final int AnzahlWerte = 10;
	
	// Arrays der Objekte
	private final int[] m_Objekt_Namen = new int[AnzahlWerte];
	private final int[] m_Objekt_Typen = new int[AnzahlWerte];
	private final int[] m_Objekt_Flags = new int[AnzahlWerte];
	   
	private final ExecutorService executorService;
	private final OkHttpClient client = new OkHttpClient();



	/**
	 * Konstruktur
	 * 
	 * @param parameter  Domain, Pfad und Parameternamen der Werte
	 */
	public Utility_sendHttpRequestDPT1(String[] parameter) {

		m_parameter = parameter;
		// With a single thread, requests are enqueued in the order they arrive.
		executorService = Executors.newSingleThreadExecutor();

		// Objekte
		for(int i = 0; i < AnzahlWerte; i++) {
			m_Objekt_Namen[i] = R.string.Objekt_sendHttpRequestDPT1Value;
			m_Objekt_Typen[i] = 1;
			m_Objekt_Flags[i] = 29;
		}

	}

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

	public void kommunikationsobjekt_empfangen(String[] Werte, boolean[] state) {
		
		// state must be at least as long as Werte; only the indices flagged in state are sent.
		for(int index = 0; index < Werte.length; index++) {
		
			if (state[index]) {
				

				final String completeURL = m_parameter[INDEX_PARAMETER_Domain] +"/"+ m_parameter[INDEX_PARAMETER_Pfad];

				String werteString;

				// Parameter fuer diesen Wert vorhanden?
				if (m_parameter.length > (INDEX_PARAMETER_Wert_1 + index) && !m_parameter[INDEX_PARAMETER_Wert_1 + index].isEmpty()) {

					// For example domain D, path P, name a and value 1 give the target D/P and the
					// rest /?a=1.
					werteString = "/?" + m_parameter[INDEX_PARAMETER_Wert_1 + index] + "=" + Werte[index];

				} else {
					
					// Returns instead of skipping, so no later value of this call is sent; the log
					// shows index + 1.
					MainApplication.Logger.error(TAG + "Kein Paramter für {}. Wert", index + 1);
					return;
				}
				
				// Senden in separaten Thread
				executorService.execute(() -> {
					// Http senden
					sendHttpRequst(completeURL, werteString);

					// Logged once the request is queued; sendHttpRequst returns before any answer
					// arrives.
					MainApplication.Logger.info(TAG + "gesedet:{}/{}", completeURL, werteString);
				});
			}
		}		
	}

    /**
     * Http senden
     *
     * @param target Ziel
     * @param url Url
     *
     */
    private void sendHttpRequst(String target, String url) {
    	
		// A URL that OkHttp cannot parse throws in the builder and is only logged here.
		try {
		
		    // Erzeugen die Zielparameter
		    Request request = new Request.Builder().url(target + url).build();
		    
			client.newCall(request).enqueue(new Callback() {
		          @Override
		          public void onFailure(Call call, IOException e) {
		        	  MainApplication.Logger.error(TAG + "client.newCall e: " + e);
		          }
		
		          @Override
		          public void onResponse(Call call, Response response){
		        	  // Closing the response frees its connection; the body is not read.
		        	  response.close();		        	  
		          }
		      });
		    
		} catch (Exception e) {
			MainApplication.Logger.error(TAG + "sendsendHttpRequestDPT1 e" + e);
		}	
    }
}
