/*
 * Turns KNX group-object updates into Telegram bot messages, choosing the text with the same
 * trigger and value rules as the Pushover utility. Constructing TelegramHelper queues a getUpdates
 * request that looks up a chat id, and each send later queues a sendMessage request for that chat.
 * Both kinds of request run one after another on a single background thread shared by every
 * helper, so a send waits behind any earlier lookup or send. sendTelegramMessage reads chatId when
 * called, so it uses whatever the lookup has set by then, or null.
 */
package com.sytavik.knxpressoutility.utilitys;

import android.os.Build;

import com.sytavik.knxpressoutility.MainApplication;
import com.sytavik.knxpressoutility.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class Utility_Telegram {

	private static final String TAG = "Utility_Telegram : ";

	private final int[] m_Objekt_Namen;
	private final int[] m_Objekt_Typen;
	private final int[] m_Objekt_Flags;

	private static final int TRIGGER = 0;
	private static final int WERT_DPT20 = 1;
	private static final int WERT_DPT9 = 2;

	/**
	 * Parameter indexes: Token feeds TelegramHelper, Text is the template, Trigger entries enable
	 * a send when "true", and the remaining Text entries are the per-value texts.
	 */
	final int INDEX_PARAMETER_Token = 0;
	final int INDEX_PARAMETER_Text = 1;
	final int INDEX_PARAMETER_Trigger_DPT1_0 = 2;
	final int INDEX_PARAMETER_Trigger_DPT1_1 = 3;
	final int INDEX_PARAMETER_Trigger_DPT20 = 4;
	final int INDEX_PARAMETER_Trigger_DPT9 = 5;
	final int INDEX_PARAMETER_Text_DPT1_0 = 6;
	final int INDEX_PARAMETER_Text_DPT1_1 = 7;
	final int INDEX_PARAMETER_Text_DPT5_0 = 8;
	final int INDEX_PARAMETER_Text_DPT5_1 = 9;
	final int INDEX_PARAMETER_Text_DPT5_2 = 10;
	final int INDEX_PARAMETER_Text_DPT5_3 = 11;
	final int INDEX_PARAMETER_Text_DPT5_4 = 12;

	private int id;
	private String value = "?";
	private final String[] parameter;
	private final TelegramHelper telegramHelper;
	private final String trigger_0;
	private final String trigger_1;

	public Utility_Telegram(final String[] params) {

		this.m_Objekt_Namen = new int[]{R.string.Objekt_Telegram_DPT1, R.string.Objekt_Telegram_DPT20,
										R.string.Objekt_Telegram_DPT9};
		this.m_Objekt_Typen = new int[]{1, 5, 9};
		this.m_Objekt_Flags = new int[]{29, 29, 29};

		this.parameter = params;

		this.telegramHelper = new TelegramHelper(this.parameter[INDEX_PARAMETER_Token]);

		// "-" marks a disabled edge, since a received "0" or "1" never equals it.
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

	public void kommunikationsobjekt_empfangen(final String[] Werte, final boolean[] changedState) {

		// Only the first matching branch runs: trigger, then DPT9, then DPT20. A trigger change
		// whose value fails the test falls through to the other checks.
		if ((changedState.length > TRIGGER) && changedState[TRIGGER] &&
		  (Werte[TRIGGER].equals(this.trigger_0) || Werte[TRIGGER].equals(this.trigger_1))) {
			                                              
			// An empty edge text keeps the previous value, or "?" if none was ever set.
			if (Werte[TRIGGER].equals("0") && !this.parameter[INDEX_PARAMETER_Text_DPT1_0].isEmpty()) {
				this.value = this.parameter[INDEX_PARAMETER_Text_DPT1_0];
			}
			if (Werte[TRIGGER].equals("1") && !this.parameter[INDEX_PARAMETER_Text_DPT1_1].isEmpty()) {
				this.value = this.parameter[INDEX_PARAMETER_Text_DPT1_1];
			}
			send();
			
		} else if ((changedState.length > WERT_DPT9) && changedState[WERT_DPT9]) {
			this.value = Werte[WERT_DPT9];
			if (this.parameter[INDEX_PARAMETER_Trigger_DPT9].equals("true")) {
				send();
			}
		} else if ((changedState.length > WERT_DPT20) && changedState[WERT_DPT20]) {
			try {
				// The low four bits pick the text: "20" gives 20 & 0x0F = 4 and Text_DPT5_4, while
				// "6" logs an error and returns without sending.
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
	 * Fills the first <...> of the template with value. For example, "Alarm <x>!" becomes "Alarm "
	 * + value + "! " because of the space appended below. Text after a second "<" is left out.
	 */
	private void send() {
		try {
			String toSend = this.parameter[INDEX_PARAMETER_Text];
			String[] potentialvariable = toSend.split("<");
			if (potentialvariable.length > 1) {
				potentialvariable[1] = potentialvariable[1] + " ";
				String[] potentialvariable2 = potentialvariable[1].split(">");
				if (potentialvariable2.length > 1) {
					toSend = potentialvariable[0] + this.value + potentialvariable2[1];
				}
			}
      this.telegramHelper.sendTelegramMessage(toSend);
		} catch (final Exception e) {
			MainApplication.Logger.error("{}Fehler bei intent nach Telegram  e: {}", TAG,
																	  e.toString());
		}
	}

	public static class TelegramHelper {
		private final String token;
		private String chatId;

		/**
		 * One static thread serves all helpers, so lookups and sends run strictly in the order
		 * they were queued.
		 */
		private static final ExecutorService NET = Executors.newSingleThreadExecutor();

		public TelegramHelper(String token) {
			this.token =token;
			// A null result leaves chatId unchanged, so a failed lookup keeps it null.
			fetchChatIdAsync(token, id -> {
				if (id != null) {
					this.chatId = id;
				}
			});
		}
		
		public static void fetchChatIdAsync(String token, Consumer<String> callback) {
			NET.execute(() -> {
				try {
					String urlUpdates = "https://api.telegram.org/bot" + token + "/getUpdates";
					HttpURLConnection conn = (HttpURLConnection) new URL(urlUpdates).openConnection();
					conn.setConnectTimeout(8000);
					conn.setReadTimeout(8000);

					StringBuilder response = new StringBuilder();
					try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
						String line;
						while ((line = br.readLine()) != null) {
							response.append(line);
						}
					} finally {
						conn.disconnect();
					}

					String chatId = null;
					String json = response.toString();
					// The id is found by text search instead of JSON parsing. The 13-character
					// marker "chat":{"id": is skipped and the id runs to the next comma, so the
					// first chat in the updates wins. If no comma follows, substring throws and
					// the catch reports null.
					int idx = json.indexOf("\"chat\":{\"id\":");
					if (idx != -1) {
						int startIndex = idx + 13;
						int endIndex = json.indexOf(",", startIndex);
						chatId = json.substring(startIndex, endIndex);
					}
					// The callback only runs on API level 24 or later, so on older devices chatId
					// stays unset.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						callback.accept(chatId);
					} 
				} catch (Exception e) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						callback.accept(null);
					}
				}
			});
		}

		public static void sendTelegramAsync(String token, String chatId, String message) {
			NET.execute(() -> {
				try {
					// The message is URL-encoded as UTF-8, while token and chatId are inserted as
					// they are.
					String url = "https://api.telegram.org/bot" + token
						+ "/sendMessage?chat_id=" + chatId
						+ "&text=" + URLEncoder.encode(message, "UTF-8");

					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(8000);
					conn.setReadTimeout(8000);
					conn.setRequestMethod("GET");

					// Reading the response code is what sends the request; the reply body is not
					// read.
					conn.getResponseCode(); // Antwort ignorieren
					conn.disconnect();

				} catch (Exception e) {
					MainApplication.Logger.error("{}Fehler bei senden nach Telegram  e: {}", TAG, e.toString());

				}
			});
		}
		
		/**
		 * Uses chatId as it is at call time, not when the queued request runs.
		 */
		public void sendTelegramMessage(String message) {
			sendTelegramAsync(this.token, this.chatId, message);
		}
	}
}
