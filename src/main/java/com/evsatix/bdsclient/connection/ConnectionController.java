/*
 * Sends one JSON payload to the environment's endpoint with an HTTP POST on a new background
 * thread and reports the outcome back on the main thread. The request is built in a fixed order:
 * timeouts and method first, then headers with Basic auth and custom headers, then the body. Only
 * after that is the response read. The outcome travels as a Message whose Bundle carries
 * "hasError" and "message", which the Handler turns into `onSuccess` or `onError`.
 */
package com.evsatix.bdsclient.connection;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.evsatix.bdsclient.controller.BDSClientController;
import com.evsatix.mementoclient.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class ConnectionController {

	private BDSClientController controller;

	public ConnectionController(BDSClientController controller) {
		this.controller = controller;
	}

	public void executeAsync(final String payload, final ConnectionListener listener) {
		// The Handler is bound to the main looper, so listener callbacks run on the main thread
		// whichever thread called this method.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if(!msg.getData().getBoolean("hasError"))
					listener.onSuccess(msg.getData().getString("message"));
				else
					listener.onError(msg.getData().getString("message"));
			}
		};
		// Each call starts its own thread; nothing limits how many requests run at once.
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(controller.getEndpoint());
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();

					Logger.w("////////// CONNECTION DETAILS /////////////");
					Logger.i("URL: " + url.toString());

					setConnectionParameters(connection);
					setConnectionHeaders(connection);
					setConnectionPayload(payload, connection);
					manageResponse(handler, connection);
				}
				catch(Exception ex){
					// Any exception, such as a bad URL, a timeout or an I/O failure, is turned
					// into an error message built from `ex.toString()`.
					Log.e("ERROR", ex.toString());
					sendMessageToHandler(handler, true, ex.toString());
				}
			}
		}).start();
	}

	private void setConnectionParameters(HttpURLConnection connection) throws ProtocolException {
		connection.setReadTimeout(controller.getReadTimeout());
		connection.setConnectTimeout(controller.getConnectionTimeout());
		connection.setRequestMethod("POST");
		connection.setDoInput(true);
		connection.setDoOutput(true);
		// A chunk length of 0 selects the default chunk size, so the body is streamed without a
		// Content-Length header.
		connection.setChunkedStreamingMode(0);
	}

	private void setConnectionHeaders(HttpURLConnection connection){
		connection.setRequestProperty("Content-Type", "application/json");
		String credentials = controller.getAppId() + ":" + controller.getAppPassword();
		// `NO_WRAP` keeps the Base64 output on one line, as an HTTP header value requires.
		String authorization = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
		connection.setRequestProperty("Authorization", authorization);

		// Custom headers are applied after the built-in ones, so one with the same name, even
		// Authorization, replaces the built-in value.
		for(Map.Entry<String, String> entry : controller.getCustomHeaders().entrySet()){
			connection.setRequestProperty(entry.getKey(), entry.getValue());
		}
		// credentials are kept out of the log
		Map<String, List<String>> loggedHeaders = new HashMap<>(connection.getRequestProperties());
		// The copy is edited, not the live request properties, so the credential is still sent but
		// left out of the log line.
		loggedHeaders.remove("Authorization");
		Logger.i("HEADERS: " + loggedHeaders.toString());
	}

	private void setConnectionPayload(String payload, HttpURLConnection connection) throws IOException {
		// Encoded with the platform default charset.
		byte[] outputBytes = payload.getBytes();
		OutputStream os = connection.getOutputStream();
		os.write(outputBytes);
		os.close();
		Logger.i("PAYLOAD:");
		Logger.i(payload);
	}

	private void manageResponse(Handler handler, HttpURLConnection connection) throws IOException {
		// Writing the body has already opened the connection, so this call adds nothing further.
		connection.connect();

		boolean zipped = false;

		String encoding = connection.getHeaderField("Content-Encoding");
		// Only the exact value "gzip" selects the decompressing reader.
		if (encoding != null && encoding.equals("gzip")) {
			zipped = true;
		}

		int responseCode = connection.getResponseCode();
		// Both 2xx and 3xx codes count as success and are read from the normal input stream.
		if (responseCode >= 200 && responseCode <= 399) {
			//SUCCESS
			String message = "";
			if(zipped) {
				GZIPInputStream gzipStream = new GZIPInputStream(connection.getInputStream());
				message = StreamConverter.convertGZIPStreamToString(gzipStream);
			}else{
				InputStream in = connection.getInputStream();
				message = StreamConverter.convertStreamToString(in);
			}

			Logger.i("EVENT SENT. Server response code: " + responseCode);
			sendMessageToHandler(handler, false, message);
		}
		else {
			//ERROR
			String errorMessage = "";
			if(zipped) {
				GZIPInputStream gzipStream = new GZIPInputStream(connection.getErrorStream());
				errorMessage = StreamConverter.convertGZIPStreamToString(gzipStream);
			}else{
				InputStream in = connection.getErrorStream();
				errorMessage = StreamConverter.convertStreamToString(in);
			}

			Logger.w("ERROR RESPONSE: " + responseCode + " - " + errorMessage);
			// The error text is the code followed by the body, e.g. "500 - <server body>".
			sendMessageToHandler(handler, true, responseCode + " - " + errorMessage);
		}
	}

	private void sendMessageToHandler(Handler handler, boolean error, String message){
		Message msg = new Message();
		Bundle bundle = new Bundle();
		// These keys must match the ones read in `handleMessage`.
		bundle.putString("message", message);
		bundle.putBoolean("hasError", error);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
