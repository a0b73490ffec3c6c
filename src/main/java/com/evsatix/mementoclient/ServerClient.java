/*
 * Sends events to the ingest endpoint on a background thread, posting each new event together with
 * earlier undelivered ones as one JSON array. Endpoint, timeouts and Basic credentials are read
 * from MementoClient at send time, so its setup values must be in place before a send. The static
 * storedEvents array is shared by every call and holds events whose delivery did not succeed.
 */
package com.evsatix.mementoclient;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerClient {
	
	private static JSONArray storedEvents;
	
	/**
	 * Execute an HTTP request asynchronously
	 * @param urlPath
	 * @param method
	 * @param params
	 */
	public static void executeRequestAsync(final String urlPath, final String method, final JSONObject params) {
		new Thread(new Runnable() {
			
			public void run() {
				// Created lazily because a successful send resets the buffer to null.
				if (storedEvents == null) {
					storedEvents = new JSONArray();
				}
				
				try {
					final URL url = new URL(MementoClient.getEndpoint() + urlPath);
					final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setReadTimeout(MementoClient.getReadTimeout());
					connection.setConnectTimeout(MementoClient.getConnectionTimeout());
					connection.setRequestMethod(method);
					connection.setDoInput(true);
					connection.setRequestProperty("Content-Type", "application/json");
					// Credentials are joined as user:password and Base64-encoded without line
					// wrapping, so the header value stays on one line.
					final String authHeader = "Basic " + Base64.encodeToString(
								(MementoClient.getUser() + ":" + MementoClient.getPassword()).getBytes(), Base64.NO_WRAP);
					connection.setRequestProperty("Authorization", authHeader);
					
					// Add params
					connection.setDoOutput(true);
					// A chunk length of zero selects the default chunk size, so the body length
					// need not be known beforehand.
					connection.setChunkedStreamingMode(0);
					
					// Put the event at the head of the stored events array
					JSONArray dataJsonArray = storedEvents;
					// Shifts every element up by one to free index 0; for a buffer of A and B this
					// yields new, A, B after the next line.
					for (int i = dataJsonArray.length(); i > 0; i--) dataJsonArray.put(i, dataJsonArray.get(i - 1));
					dataJsonArray.put(0, params);
					String str = dataJsonArray.toString();
					byte[] outputBytes = str.getBytes();
					
					OutputStream os = connection.getOutputStream();
					os.write(outputBytes);
					os.close();
					
					connection.connect();
					final int response = connection.getResponseCode();
					// Any 2xx or 3xx status counts as delivered, so the buffer is dropped and the
					// next call starts empty.
					if (response >= 200 && response <= 399) {
						Logger.d("Event sent. Server response code: " + response);
						storedEvents = null;
					} else {
						if (response != HttpURLConnection.HTTP_BAD_REQUEST) {
							storedEvents = dataJsonArray;
						}
						InputStream is = connection.getErrorStream();
						String errorResponse = convertStreamToString(is);
						Logger.w("Error response: " + response + " - " + errorResponse);
					}
				} catch (Exception e) {
					e.printStackTrace(); 
					Logger.w("Exception: " + e.getMessage());
				}
			}
			
		}).start();
	}
	
	/**
	 * Helper method: convert the error stream to String
	 * @param is
	 * @return
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        int lineCount = 0;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
                lineCount++;
            }
            // A single-line body loses its trailing newline, so "bad" is returned as "bad" rather
            // than "bad\n"; longer bodies keep theirs.
            if (lineCount == 1) { //only one line
                sb.deleteCharAt(sb.length() - 1);
            }
            is.close();
        } catch (IOException e) {
        }
        return sb.toString();
	}
}
