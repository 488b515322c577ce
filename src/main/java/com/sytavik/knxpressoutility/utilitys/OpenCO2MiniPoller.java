/*
 * Polls a sensor's Prometheus-style text endpoint over HTTP with a fixed delay and hands the CO2,
 * temperature and humidity readings to a Listener. start schedules one repeating task on a private
 * single-thread executor. Each run fetches /metrics with httpGet, extracts values with
 * parseMetrics and calls onData, or calls onError for any exception. The callbacks therefore run
 * on the executor thread, not on the caller's. stop cancels the task and shuts the executor down.
 */
package com.sytavik.knxpressoutility.utilitys;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

	public class OpenCO2MiniPoller {

	    public interface Listener {
	        void onData(Data d);
	        void onError(Exception e);
	    }

	    public static class Data {
	        int co2;
	        float temp;
	        float humidity;
	        public Data(int co2, Float temp, Float humidity) {
	            this.co2 = co2;
	            this.temp = temp;
	            this.humidity = humidity;
	        }
	    }

	    /**
	     * With a single thread, runs never overlap, and isGeantwortet is touched only from this
	     * thread while polling.
	     */
	    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	    private final Listener listener;
	    private final String url;
	    private final int periodSeconds;
	    private ScheduledFuture<?> task;

	    // Reguläre Ausdrücke für verschiedene Prometheus-Metriken
	    private static final Pattern P_CO2  = Pattern.compile("(?m)^rco2\\{[^}]*\\}\\s*(\\d+(?:\\.\\d+)?)\\s*$");
	    /**
	     * Each pattern matches a whole line such as atmp{...} 21.5. The label block in braces is
	     * required, and the value has no sign or exponent, so a line in any other form is not
	     * found.
	     */
	    private static final Pattern P_TMP  = Pattern.compile("(?m)^atmp\\{[^}]*\\}\\s*(\\d+(?:\\.\\d+)?)\\s*$");
	    private static final Pattern P_HUM  = Pattern.compile("(?m)^rhum\\{[^}]*\\}\\s*(\\d+(?:\\.\\d+)?)\\s*$");
	    /**
	     * It stays false when a request fails between setting and resetting it.
	     */
	    private boolean isGeantwortet=true;

	    // Konstruktorfür die Polling-Klasse
	    public OpenCO2MiniPoller(String host, int port, int periodSeconds, Listener listener) {
	        this.url = "http://" + host + ":" + port + "/metrics";
	        this.periodSeconds = Math.max(1, periodSeconds); // Zeitintervall ist mindestens 1 Sekunde
	        this.listener = listener;
	    }

	    // Startet das regelmäßige Abrufen der Daten
	    public synchronized void start() {
	        // A running task makes start a no-op. After stop the poller is done.
	        if (task != null && !task.isCancelled()) return;
	        // The fixed delay counts from the end of one run, so a request that hits both 2500 ms
	        // timeouts lengthens the cycle instead of stacking runs. An initial delay of 0 fetches
	        // at once.
	        task = scheduler.scheduleWithFixedDelay(() -> {
	            try {
	                String body = httpGet(url);
	                Data data = parseMetrics(body);
	                if (listener != null) listener.onData(data);
	            } catch (Exception e) {
	                if (listener != null) listener.onError(e);
	            }
	        }, 0, periodSeconds, TimeUnit.SECONDS);
	    }

	    // Beendet das regelmäßige Abrufen der Daten
	    public synchronized void stop() {
	        if (task != null) {
	            task.cancel(true);
	            task = null;
	        }
	        // shutdownNow ends the executor for good, so a later start makes
	        // scheduleWithFixedDelay throw RejectedExecutionException.
	        scheduler.shutdownNow();
	    }

	    // HTTP-GET-Anfrage senden und Antwort zurückgeben
	    private String httpGet(String urlStr) throws IOException {
	        // If the previous call got no response, the listener first receives a separate "nicht
	        // erreichbar" error, and then this request still runs.
	        if(!isGeantwortet)
				listener.onError(new Exception("nicht erreichbar "+ urlStr));
	        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
	        conn.setRequestMethod("GET");
	        conn.setConnectTimeout(2500);
	        conn.setReadTimeout(2500);
	        conn.setRequestProperty("Accept", "text/plain");
            isGeantwortet=false;
	        final int code;
	        try {
	            code = conn.getResponseCode();
	        } catch (IOException e) {
	            conn.disconnect();
	            throw e;
	        }
	        // Non-2xx replies are read from the error stream, so their body ends up in the
	        // IOException message below, for example "HTTP 503: ...".
	        InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            isGeantwortet=true;
	        // An error reply without a body has no stream.
	        if (is == null) is = new ByteArrayInputStream(new byte[0]);
	        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
	            StringBuilder sb = new StringBuilder();
	            String line;
	            while ((line = br.readLine()) != null) sb.append(line).append('\n');
	            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + ": " + sb);
	            return sb.toString();
	        } finally {
	            // Runs both on success and when the HTTP-error exception is thrown.
	            conn.disconnect();
	        }
	    }

	    // Parsen der Metriken und Rückgabe der Daten
	    private static Data parseMetrics(String body) {
	        // Example: a line rco2{id="x"} 412.6 gives 413 through Math.round. Without a matching
	        // line co2 is -123, and a missing temperature or humidity yields null.
	        int co2 = findInt(body);
	        Float tmp = findFloat(P_TMP, body);   // und NICHT abschneiden
	        Float hum = findFloat(P_HUM, body);   // und NICHT abschneiden
	        return new Data(co2, tmp, hum);
	    }
	    private static int findInt(String body) {
	        Matcher m = P_CO2.matcher(body);
	        return m.find() ? Math.round(Float.parseFloat(Objects.requireNonNull(m.group(1)))) : -123;
	    }

	    private static Float findFloat(Pattern p, String body) {
	        Matcher m = p.matcher(body);
	        return m.find() ? Float.parseFloat(Objects.requireNonNull(m.group(1))): null;
	    }

	}
