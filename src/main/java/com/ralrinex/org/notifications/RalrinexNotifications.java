/*
 * Registers the device with GCM and saves its registration id to the backend, and sends push
 * notifications to lists of user ids. Registering and sending each come as a blocking call that
 * returns a value and as an async call that reports through a RalrinexListener. Both send paths
 * build the same JSON body (bodyMessage, userIds, plus options and custom when given). They PUT it
 * as a single "json" form parameter to environment/serverVersion/notifications/users. A successful
 * GCM registration stores the sender id with Ralrinex.setSenderId, which GCMIntentService's
 * no-argument constructor later reads.
 */
package com.ralrinex.org.notifications;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestListener;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.Logger;
import com.ralrinex.org.devices.RalrinexDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RalrinexNotifications {

	private final static String TAG = "Notifications";

	/**
	 * Register current device on Google Cloud Messaging service
	 * 
	 * @param ctx
	 * @param senderId
	 * @return if can register or not in GCM
	 */
	public static boolean registerCurrentDevice(Context ctx, String senderId) {
		// Google Play Services must be available before GCM can be used; otherwise the method
		// returns false without trying.
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
		if (result == ConnectionResult.SUCCESS) {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
			String regid;
			try {
				// register blocks on the network, and the device save below also blocks, so
				// callers must not run this on the UI thread.
				regid = gcm.register(senderId);
				// An empty registration id counts as failure, and the sender id is saved only once
				// a non-empty id has been returned.
				if(!regid.equals("")) {
					Ralrinex.setSenderId(senderId);
					RalrinexDevice device = new RalrinexDevice(regid, true, null, null);
					RalrinexResult<RalrinexDevice> saved = device.save(ctx);
					// A save that reports an error result makes the whole call return false, even
					// though GCM registration itself succeeded.
					if(saved.getErrorResult() != null) {
						Log.w(TAG, saved.getErrorResult().getDescription());
						return false;
					} else {
						Logger.i(TAG, "Device registered on GCM and updated on Ralrinex backend");
						return true;
					}
				} else {
					Log.w(TAG,"Device not registered on GCM");
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			Log.w("TAG","Google Play Services is not available on this device. You need it in order to send and receive notifications");
			return false;
		}
	}

	/**
	 * Register current device on Google Cloud Messaging service async
	 * 
	 * @param ctx
	 * @param senderId
	 * @param listener
	 */
	public static void registerCurrentDeviceAsync(final Context ctx, final String senderId, final RalrinexListener <RalrinexDevice> listener) {
		try {
			// This check runs on the calling thread, so the unavailable case reaches the listener
			// before any thread is started.
			int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
			if (result == ConnectionResult.SUCCESS) {
				// Registration runs on a new thread, so errors from register reach the listener on
				// that thread, not the caller's.
				new Thread(new Runnable() {
					@Override
					public void run() {
						GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
						String regid;
						try {
							regid = gcm.register(senderId);
							if(!regid.equals("")) {
								Ralrinex.setSenderId(senderId);
								RalrinexDevice device = new RalrinexDevice(regid, true, null, null);
								// The save result is passed to the caller's listener as it comes.
								device.saveAsync(ctx, new RalrinexListener<RalrinexDevice>(){
									@Override
									public void onComplete(RalrinexResponse<RalrinexDevice> response) {
										listener.onComplete(response);
									}
									@Override
									public void onError(RalrinexError error) {
										listener.onError(error);
									}
								});
							} else {
								listener.onError(new RalrinexError(-1,3,"Device not registered on GCM. gcm.register(SENDER) call fails"));
							}
						} catch (Exception e) {
							listener.onError(new RalrinexError(-1,3,e.getMessage()));
						}
					}
				}).start();
			} else {
				listener.onError(new RalrinexError(-1,3,"Google Play Services is not available on this device. You need it in order to send and receive notifications"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send a push notification to users
	 * 
	 * @param bodyMessage
	 * @param userIds
	 * @param listener
	 */
	public static void sendAsync(String bodyMessage, final ArrayList<String> userIds, final RalrinexListener <String> listener){
		// Passing null options and custom leaves both keys out of the request body.
		sendAsync(bodyMessage, userIds, null, null, listener);
	}

	/**
	 * Send a push notification to users
	 * 
	 * @param bodyMessage
	 * @param userIds
	 * @param options
	 * @param custom
	 * @param listener
	 */
	public static void sendAsync(String bodyMessage, ArrayList<String> userIds, RalrinexNotificationsOptions options, Map <String, Object> custom, final RalrinexListener <String> listener) {

		// For environment E and server version V, the target becomes E/V/notifications/users.
		String ENDPOINT = Ralrinex.getEnvironment()+"/"+Ralrinex.getServerVersion();
		// Build URL
		String COLLECTION = "/notifications/users";
		String uri = ENDPOINT + COLLECTION;

		// Headers
		ArrayList <NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		JsonObject map = new JsonObject();
		JsonArray jsar = new Gson().toJsonTree(userIds).getAsJsonArray();

		// An error while building the body is only printed, and the request still goes out with
		// whatever fields were added before it.
		try {
			map.addProperty("bodyMessage", bodyMessage);
			map.add("userIds", jsar);
			if(options != null)
				map.add("options", new Gson().toJsonTree(options, RalrinexNotificationsOptions.class));
			if(custom != null)
				map.add("custom", new Gson().toJsonTree(custom, new TypeToken<HashMap<String, Object>>(){}.getType()));
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		ArrayList <NameValuePair> params = new ArrayList <NameValuePair> ();
		// The JSON body travels as the value of one form parameter named json, not as a raw
		// request body.
		params.add(new BasicNameValuePair("json", map.toString()));

		// Listener to return the response or error
		try {
			// Both callbacks do nothing when listener is null. Success always wraps the raw
			// response text with HttpStatus.SC_OK as its status.
			KRestClient.executeAsync (KRestClient.RequestMethod.PUT, uri, headers, params, new KRestListener() {
				@Override
				public void onComplete(String results) {	
					if(listener != null) {
						Logger.i(TAG, "save Complete. Response"+results);
						listener.onComplete(new RalrinexResponse<String> (HttpStatus.SC_OK, results));
					}
				}
				@Override
				public void onError(RalrinexError e) {
					if(listener != null) {
						Logger.e(TAG, "onError on save "+e);
						listener.onError(e);
					}
				}	
			});
		} catch (Exception e1) {
			// An exception thrown while starting the request is reported as an error through the
			// listener when one is given.
			if(listener != null)
				listener.onError(new RalrinexError(-1, 3, e1.getMessage()));
		}			
	}

	/**
	 * Blocking version of sendAsync with no options or custom data.
	 */
	public static RalrinexResult<String> send(String bodyMessage, ArrayList<String> userIds){
		return send(bodyMessage, userIds, null, null);
	}

	public static RalrinexResult<String> send(String bodyMessage, ArrayList<String> userIds, RalrinexNotificationsOptions options, Map <String, Object> custom) {

		String ENDPOINT = Ralrinex.getEnvironment()+"/"+Ralrinex.getServerVersion();
		// Build URL
		String COLLECTION = "/notifications/users";
		String url = ENDPOINT + COLLECTION;

		// Headers
		ArrayList <NameValuePair> headers = Ralrinex.createRestHeader(true, false);

		JsonObject map = new JsonObject();
		JsonArray jsar = new Gson().toJsonTree(userIds).getAsJsonArray();

		try {
			map.addProperty("bodyMessage", bodyMessage);
			map.add("userIds", jsar);
			if(options != null)
				map.add("options", new Gson().toJsonTree(options, RalrinexNotificationsOptions.class));
			if(custom != null)
				map.add("custom", new Gson().toJsonTree(custom, new TypeToken<HashMap<String, Object>>(){}.getType()));
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		// Build Request Body
		ArrayList <NameValuePair> httpBody = new ArrayList <NameValuePair> ();
		httpBody.add(new BasicNameValuePair("json", map.toString()));

		// Execute REST request
		RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.PUT, url, headers, httpBody);
		// With batching on, the method returns null instead of a result, so callers must check for
		// null.
		if(KRestClient.isBatchEnabled()) {
			return null;
		} else {
			if(!rawResponse.hasError()) {
				Logger.i(TAG, "Send notification response: " + rawResponse.getResult());
				// On success the result holds the fixed text "OK"; the server's response text is
				// only logged.
				return new RalrinexResult<String>(false, "OK", null);
			} else {
				Logger.e(TAG, "Save event response: " + rawResponse.getErrorResult().toString());
				// Failure returns a result flagged as an error that carries the REST client's
				// error unchanged.
				return new RalrinexResult<String>(true, null, rawResponse.getErrorResult());
			}
		}
	}
}
