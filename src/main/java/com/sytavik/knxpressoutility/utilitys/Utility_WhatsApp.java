/*
 * Turns a KNX trigger into a WhatsApp message. A changed value object is stored in value. A
 * received trigger "1" fills the template, hands a wa.me link with the encoded text to the
 * framework handler as message 1203, and schedules sendHTTP_Get, which sends a GET to a local HTTP
 * endpoint on port 8765. The result of that GET is only logged.
 */
package com.sytavik.knxpressoutility.utilitys;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sytavik.knxpressoutility.MainApplication;
import com.sytavik.knxpressoutility.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Utility_WhatsApp {

	private static final String TAG = "Utility_WhatsApp : ";

	private final int[] m_Objekt_Namen;
	private final int[] m_Objekt_Typen;
	private final int[] m_Objekt_Flags;

	private static final int TRIGGER = 0;
	private static final int WERT = 1;

	/**
	 * Indexes into the parameter array: the phone number and the message template.
	 */
	final int INDEX_PARAMETER_TelefonNummer = 0;
	final int INDEX_PARAMETER_WhatsAPP_Text = 1;

	private int id;
	private final Handler handlerServiceFramework;
	/**
	 * Placeholder text; it stays "?" until a value object update arrives.
	 */
	private String value = "?";
	private final String[] parameter;

	public Utility_WhatsApp(final String[] parameters, Handler handlerServiceFramework) {

		this.m_Objekt_Namen = new int[]{R.string.Objekt_WhatsAPP_Trigger,
			R.string.Objekt_WhatsAPP_Wert};
		this.m_Objekt_Typen = new int[]{1, 9};
		this.m_Objekt_Flags = new int[]{29, 29};

		this.parameter = parameters;

		this.handlerServiceFramework = handlerServiceFramework;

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

	public void set_ID(final int id) {
		this.id = id;
	}

	public void kommunikationsobjekt_empfangen(final String[] Werte, final boolean[] Geändert) {
		// A value changed together with a trigger "1" is stored first, so the message uses it.
		if ((Geändert.length > WERT) && Geändert[WERT]) {
			this.value = Werte[WERT];
		}
		// Only the edge to "1" sends; a "0" or an unchanged trigger does nothing beyond storing
		// the value.
		if ((Geändert.length > TRIGGER) && Geändert[TRIGGER] &&
				Werte[TRIGGER].equals("1")) {

			try {

				String telefonnummer = this.parameter[INDEX_PARAMETER_TelefonNummer];

				String toSend = this.parameter[INDEX_PARAMETER_WhatsAPP_Text];
				// The first <...> is replaced by value: "Level <n> %" becomes "Level " + value + "
				// % ". The space appended below lets a placeholder at the end still split into two
				// parts on ">".
				String[] potentialvariable = toSend.split("<");
				if (potentialvariable.length > 1) {
					potentialvariable[1] = potentialvariable[1] + " ";
					String[] potentialvariable2 = potentialvariable[1].split(">");
					if (potentialvariable2.length > 1) {
						toSend = potentialvariable[0] + this.value + potentialvariable2[1];
					}
				}

				// The phone number goes into the path unencoded; only the message text is passed
				// through Uri.encode.
				this.handlerServiceFramework.sendMessage(Message.obtain(null,
						1203,
						Uri.parse("https://wa.me/" + telefonnummer + "?text=" +
								Uri.encode(toSend))));

				// WhatsAPP Nachricht per http-Get senden
				// The local GET runs on the main looper 3000 ms after the link is handed to the
				// handler.
				new Handler(Looper.getMainLooper()).postDelayed(this::sendHTTP_Get, 3000);

			} catch (final Exception e) {
				MainApplication.Logger.error(TAG+"Fehler bei intent nach WhatsAPP  e: " + e);
			}



		}
	}

	public void sendHTTP_Get() {
		// A new executor is created for each call and shut down once its request is done; the
		// outcome is only logged.
		ExecutorService executor = Executors.newSingleThreadExecutor();

		executor.execute(() -> {
			try {
				// The request uses the default GET method and reads only the response code.
				URL url = new URL("http://localhost:8765/WhatsApp");
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();

				int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					MainApplication.Logger.info(TAG + "Http Post OK ------------------> WhatsAPP senden");
				} else {
					MainApplication.Logger.info(TAG + "Http Post NOK");
				}
				connection.disconnect();
			} catch (IOException e) {
				MainApplication.Logger.info(TAG + "Http Post NOK IOException e:{}", e.toString());
			} catch (Exception e) {
				MainApplication.Logger.info(TAG + "Http Post NOK Exception e:{}", e.toString());
			}
		});
		executor.shutdown();
	}
}
