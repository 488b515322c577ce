/*
 * Turns KNX group-object updates into Pushover notifications. kommunikationsobjekt_empfangen picks
 * a text into the shared value field from the incoming values and the parameter array, then calls
 * send when the matching trigger is enabled. send fills value into the message template and passes
 * it to PushoverHelper, which posts it asynchronously. The parameter array is read by fixed index
 * up to 15, so it needs at least sixteen entries.
 */
package com.sytavik.knxpressoutility.utilitys;

import com.sytavik.knxpressoutility.MainApplication;
import com.sytavik.knxpressoutility.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Utility_PushOver {

	private static final String TAG = "Utility_PushOver : ";

	private final int[] m_Objekt_Namen;
	private final int[] m_Objekt_Typen;
	private final int[] m_Objekt_Flags;

	private static final int TRIGGER = 0;
	private static final int WERT_DPT20 = 1;
	private static final int WERT_DPT9 = 2;

	/**
	 * Indexes into the constructor's parameter array: "true" enables a trigger, and the Text
	 * entries supply the string placed into the message.
	 */
	final int INDEX_PARAMETER_APP_TOKEN = 0;
	final int INDEX_PARAMETER_USER_KEY = 1;
	final int INDEX_PARAMETER_PushOver_Title = 2;
	final int INDEX_PARAMETER_PushOver_Text = 3;
	final int INDEX_PARAMETER_PushOver_Sound = 4;
	final int INDEX_PARAMETER_Trigger_DPT1_0 = 5;
	final int INDEX_PARAMETER_Trigger_DPT1_1 = 6;
	final int INDEX_PARAMETER_Trigger_DPT20 = 7;
	final int INDEX_PARAMETER_Trigger_DPT9 = 8;
	final int INDEX_PARAMETER_Text_DPT1_0 = 9;
	final int INDEX_PARAMETER_Text_DPT1_1 = 10;
	final int INDEX_PARAMETER_Text_DPT5_0 = 11;
	final int INDEX_PARAMETER_Text_DPT5_1 = 12;
	final int INDEX_PARAMETER_Text_DPT5_2 = 13;
	final int INDEX_PARAMETER_Text_DPT5_3 = 14;
	final int INDEX_PARAMETER_Text_DPT5_4 = 15;

	private int id;
	/**
	 * Text used for the placeholder; it starts as "?" and keeps its previous content whenever a
	 * branch below does not overwrite it.
	 */
	private String value = "?";
	private final String[] parameter;
	private final PushoverHelper pushoverHelper;
	private final String trigger_0;
	private final String trigger_1;

	public Utility_PushOver(final String[] params) {

		this.m_Objekt_Namen = new int[]{R.string.Objekt_PushOver_DPT1, R.string.Objekt_PushOver_DPT20,
				R.string.Objekt_PushOver_DPT9};
		this.m_Objekt_Typen = new int[]{1, 5, 9};
		this.m_Objekt_Flags = new int[]{29, 29, 29};

		this.parameter = params;

      this.pushoverHelper = new PushoverHelper(this.parameter[INDEX_PARAMETER_APP_TOKEN],
												 this.parameter[INDEX_PARAMETER_USER_KEY],
												 this.parameter[INDEX_PARAMETER_PushOver_Title],
												 this.parameter[INDEX_PARAMETER_PushOver_Sound]);
		// A disabled edge is stored as "-", which a received "0" or "1" does not equal. Example:
		// Trigger_DPT1_0 "false" and Trigger_DPT1_1 "true" means only a received "1" sends.
		if (this.parameter[INDEX_PARAMETER_Trigger_DPT1_0].equals("true")) {
			this.trigger_0 = "0";
		} else {
			this.trigger_0 = "-";
		}
		if (this.parameter[INDEX_PARAMETER_Trigger_DPT1_1].equals("true")) {
			this.trigger_1 = "1";
		} else {
			this.trigger_1 = "-";
		}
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

	/**
	 * At most one branch runs per call, checked in the order trigger, DPT9, DPT20, so a passing
	 * trigger hides a DPT9 or DPT20 change in the same call. A trigger that fails the test falls
	 * through to the other checks.
	 */
	public void kommunikationsobjekt_empfangen(final String[] Werte, final boolean[] changedState) {

		if ((changedState.length > TRIGGER) && changedState[TRIGGER] &&
				(Werte[TRIGGER].equals(this.trigger_0) || Werte[TRIGGER].equals(this.trigger_1))) {
			// An empty edge text leaves value unchanged, so the message carries the last DPT9 or
			// DPT20 text, or "?".
			if (Werte[TRIGGER].equals("0") && !this.parameter[INDEX_PARAMETER_Text_DPT1_0].isEmpty()) {
				this.value = this.parameter[INDEX_PARAMETER_Text_DPT1_0];
			}
			if (Werte[TRIGGER].equals("1") && !this.parameter[INDEX_PARAMETER_Text_DPT1_1].isEmpty()) {
				this.value = this.parameter[INDEX_PARAMETER_Text_DPT1_1];
			}
			send();
		} else if ((changedState.length > WERT_DPT9) && changedState[WERT_DPT9]) {
			// Stored even with its trigger off, so a later DPT1 send with an empty edge text uses
			// it.
			this.value = Werte[WERT_DPT9];
			if (this.parameter[INDEX_PARAMETER_Trigger_DPT9].equals("true")) {
				send();
			}
		} else if ((changedState.length > WERT_DPT20) && changedState[WERT_DPT20]) {
			try {
				// Only the low four bits select the text: "17" gives 17 & 0x0F = 1 and
				// Text_DPT5_1, while "5" hits default, is logged and sends nothing. Non-numeric
				// input is caught below.
				switch (Integer.parseInt(Werte[WERT_DPT20]) & 0x0F) {
					case 0:
						this.value = this.parameter[INDEX_PARAMETER_Text_DPT5_0];
						break;
					case 1:
						this.value = this.parameter[INDEX_PARAMETER_Text_DPT5_1];
						break;
					case 2:
						this.value = this.parameter[INDEX_PARAMETER_Text_DPT5_2];
						break;
					case 3:
						this.value = this.parameter[INDEX_PARAMETER_Text_DPT5_3];
						break;
					case 4:
						this.value = this.parameter[INDEX_PARAMETER_Text_DPT5_4];
						break;
					default:
						MainApplication.Logger.error("{}Fehler bei DPT20 nicht zulässiger Wert  {}", TAG,
								Werte[WERT_DPT20]);
						return;
				}
			} catch (final Exception e) {
				MainApplication.Logger.error("{}Fehler bei DPT20 konnte nicht in int konvertiert werden  {}  e:{}",
						TAG, Werte[WERT_DPT20], e.toString());
				return;
			}
			if (this.parameter[INDEX_PARAMETER_Trigger_DPT20].equals("true")) {
				send();
			}

		}

	}

	/**
	 * Replaces the first <...> in the template with value. "Temp <v> now" splits on "<" into "Temp
	 * " and "v> now", and that part plus a space splits on ">" into "v" and " now ", giving "Temp
	 * " + value + " now ". Text after a second "<" is dropped.
	 */
	private void send() {
		try {
			String toSend = this.parameter[INDEX_PARAMETER_PushOver_Text];
			String[] potentialvariable = toSend.split("<");
			if (potentialvariable.length > 1) {
				// The space keeps a placeholder at the very end working: "v>" alone splits to one
				// element because split drops trailing empty strings, while "v> " gives two.
				potentialvariable[1] = potentialvariable[1] + " ";
				String[] potentialvariable2 = potentialvariable[1].split(">");
				if (potentialvariable2.length > 1) {
					toSend = potentialvariable[0] + this.value + potentialvariable2[1];
				}
			}

			this.pushoverHelper.sendPushoverMessage(toSend);

		} catch (final Exception e) {
			MainApplication.Logger.error("{}Fehler bei intent nach PushOver  e: {}", TAG,
																	  e.toString());
		}
	}

	public static class PushoverHelper {

		private final String appToken;
		private final String userKey;
		private final String title;
		private final String sound;

		// API URL von Pushover
		private static final String API_URL = "https://api.pushover.net/1/messages.json";

		// Konstruktor, um die Konfiguration zu setzen
		public PushoverHelper(String appToken, String userKey, String title, String sound) {
			this.appToken = appToken;
			this.userKey = userKey;
			this.title = title;
			this.sound = sound;
		}

		// Methode, um eine Nachricht asynchron zu senden
		public void sendPushoverMessage(String message) {
			// A new client is built per message; enqueue returns at once and the callbacks below
			// run on an OkHttp thread.
			OkHttpClient client = new OkHttpClient();

			FormBody requestBody = new FormBody.Builder()
					.add("token", appToken)
					.add("user", userKey)
					.add("message", message)
					.add("title", title)
					.add("sound", sound)
					.build();

			Request request = new Request.Builder()
					.url(API_URL)
					.post(requestBody)
					.build();

			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					MainApplication.Logger.error("{}nicht erfolgreich gesendet e: {}", TAG,
																			   e.toString());
				}

				@Override
				public void onResponse(Call call, Response response) {
					if (response.isSuccessful()) {
						MainApplication.Logger.info("{}erfolgreich gesemdet ", TAG);
					} else {
						MainApplication.Logger.error("{}nicht erfolgreich gesendet : {}", TAG, response.body());
					}
					// Releases the connection for success and error replies alike.
					response.close();
				}
			});
		}
	}

}
