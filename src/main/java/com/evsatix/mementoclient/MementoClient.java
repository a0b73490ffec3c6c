package com.evsatix.mementoclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;

import org.json.JSONObject;

@Deprecated
public class MementoClient {

	// Constants
	private static final String VERSION					= "0.5.0";
	private static final String PREFS_NAME 				= "com.evsatix.mementoclient.prefs";
	private static final String PREFS_USER_ID			= "com.evsatix.mementoclient.prefs.userid";
	private static final String PREFS_INIT_TIMESTAMP	= "com.evsatix.mementoclient.prefs.timestamp";
	private static final String TYPE_INIT				= "init_session";
	private static final String TYPE_IAP				= "purchase";
	private static final String TYPE_CLOSE				= "end_session";
	
	// Variables
	private static Context ctx;
	private static String user;
	private static String password;
	private static int currentEnvironment	= 1;
	private static int readTimeout 			= 15000;
	private static int connectionTimeout	= 10000;
	private static boolean debugMode		= false;
	private static int endSessionTimeout	= 1000*15;
	private static int visibleActivities	= 0;
	private static boolean waitingInit		= true;
	
	// Public constants
	public static final int INT_ENVIRONMENT = 0; 
	public static final int PRE_ENVIRONMENT = 1; 
	public static final int PRO_ENVIRONMENT = 2;
	
	/**
	 * Helper methods
	 */
	public static String getUser()									{ return user; }
	public static String getPassword()								{ return password; }
	
	/**
	 * Set or read the timeout of the response to a request
	 * @param timeout
	 */
	public static void setReadTimeout(final int timeout) 			{ readTimeout = timeout; }
	public static int getReadTimeout()								{ return readTimeout; }
	
	/**
	 * Set or read the timeout for establishing a connection with server
	 * @param timeout
	 */
	public static void setConnectionTimeout(final int timeout) 		{ connectionTimeout = timeout; }
	public static int getConnectionTimeout() 						{ return connectionTimeout; }
	
	/**
	 * Set or read delay in milliseconds before sending the Close Session event (clamped to 0..30000)
	 * @param timeout
	 */
	public static void setEndSessionTimeout(int timeout) {
		endSessionTimeout = timeout < 0 ? 0 : timeout;
		endSessionTimeout = endSessionTimeout > 1000*30 ? 1000*30 : endSessionTimeout;
	}
	public static int getEndSessionTimeout()						{ return endSessionTimeout; }
	
	/**
	 * Library's version
	 * @return
	 */
	public static String getVersion()								{ return VERSION; }
	
	/**
	 * Get the memento endpoint depending on the selected environment
	 * @return
	 */
	public static String getEndpoint() {
		switch(currentEnvironment) {
			case INT_ENVIRONMENT: return "http://ingest-int.example";
			case PRE_ENVIRONMENT: return "https://ingest-pre.example";
			case PRO_ENVIRONMENT: return "https://ingest.example";
			default: return "https://ingest-pre.example";
		}
	}
	
	/**
	 * Configure the library
	 * @param context
	 * @param environment
	 */
	public static void setup(final Context context, final int environment, final String user, final String password) {
		MementoClient.ctx = context;
		currentEnvironment = environment;
		MementoClient.user = user;
		MementoClient.password = password;
		visibleActivities = 0;
	}
	
	/**
	 * Debug mode
	 * @param flag
	 */
	public static void setDebugMode(final boolean flag) { debugMode = flag; }
	
	public static boolean isDegugEnabled() {
		return debugMode;
	}
	
	/**
	 * Register the app has open 
	 */
	private static void onActivityStart() {
		visibleActivities++;
	}
	
	/**
	 * Register one activity left the foreground
	 */
	private static void onActivityStop() {
		if (visibleActivities > 0) {
			visibleActivities--;
		}
	}
	
	/**
	 * Wheter our application is in the background
	 * @return
	 */
	private static boolean isApplicationInBackground() {
		return visibleActivities <= 0;
	}
	
	/**
	 * Check if this is the first activity to open the application
	 * @return
	 */
	private static boolean isAppJustOpened() {
		return visibleActivities == 1;
	}
	
	/**
	 * Send an Init Session event to Memento. Note that this call must me explicitly send when a new Activity is created
	 * using activity.onStart() method
	 */
	public static void sendStartSessionEvent() {
		sendStartSessionEvent(null, null);
	}
	
	/**
	 * Send an Init Session event to Memento with custom parameters. Note that this call must me explicitly 
	 * send when a new Activity is created using activity.onStart() method
	 * 
	 * @param customUserId custom user id to override the automatically calculated userId
	 * @param customParams custom parameters wrapped inside a JSONObject
	 */
	public static void sendStartSessionEvent(String customUserId, JSONObject customParams) {
		onActivityStart();
		
		if (!isAppJustOpened() || !waitingInit) { return; }
		waitingInit = false;
		
		final String url = "/ingest/event";
		final String method = "POST";
		final JSONObject params = new JSONObject();
		final JSONObject payload = new JSONObject();

		saveInitSessionTimestamp();
		try {
			params.put("appId", user);
			final String userId = (customUserId == null || customUserId.trim().equals("")) ? loadUserId() : customUserId;
			params.put("userId", userId);
			params.put("timestamp", System.currentTimeMillis());
			params.put("type", TYPE_INIT);
			
			payload.put("header", DeviceInfoHelper.getMetadata(ctx));
			if (customParams != null) {
				payload.put("custom_data", customParams);
			}
			
			params.put("payload", payload);
		} catch(Exception e) {
			Logger.w("Error adding parameters to Init Session event: " + e.getMessage());
		}
		
		Logger.d("Sending Init Session event " + params.toString());
		ServerClient.executeRequestAsync(url, method, params);
	}
	
	/**
	 * Send a custom event specifying a type
	 * 
	 * @param typeOfEvent the custom type of event
	 * @param customUserId custom user id to override the automatically calculated userId
	 * @param customParams custom parameters wrapped inside a JSONObject
	 */
	public static void sendCustomEvent(String typeOfEvent, String customUserId, JSONObject customParams) {
		final String url = "/ingest/event";
		final String method = "POST";
		final JSONObject params = new JSONObject();
		final JSONObject payload = new JSONObject();

		try {
			params.put("appId", user);
			final String userId = (customUserId == null || customUserId.trim().equals("")) ? loadUserId() : customUserId;
			params.put("userId", userId);
			params.put("timestamp", System.currentTimeMillis());
			params.put("type", typeOfEvent);
			
			payload.put("header", DeviceInfoHelper.getMetadata(ctx));
			if (customParams != null) {
				payload.put("custom_data", customParams);
			}
			
			params.put("payload", payload);
		} catch(Exception e) {
			Logger.w("Error adding parameters to custom event: " + e.getMessage());
		}
		
		Logger.d("Sending custom event " + params.toString());
		ServerClient.executeRequestAsync(url, method, params);
	}
	
	/**
	 * Send a Close Session event to Memento. Note that this call must me explicitly send when an Activity is left using
	 * activity.onStop()
	 */
	public static void sendCloseSessionEvent() {
		sendCloseSessionEvent(null, null);
	}
	
	/**
	 * Send a Close Session event to Memento with custom parameters. Note that this call must me explicitly send when an 
	 * Activity is left using activity.onStop()
	 * 
	 * @param customUserId custom user id to override the automatically calculated userId
	 * @param customParams custom parameters wrapped inside a JSONObject
	 */
	public static void sendCloseSessionEvent(final String customUserId, final JSONObject customParams) {
		onActivityStop();
		
		// Start timer
		Handler delayedHandler = new Handler();
		
		delayedHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isApplicationInBackground() || waitingInit) {
					return;
				}
				waitingInit = true;
				
				// Close session
				final String url = "/ingest/event";
				final String method = "POST";
				final JSONObject params = new JSONObject();
				final JSONObject payload = new JSONObject();

				try {
					params.put("appId", user);
					final String userId = (customUserId == null || customUserId.trim().equals("")) ? loadUserId() : customUserId;
					params.put("userId", userId);
					params.put("timestamp", System.currentTimeMillis());
					params.put("type", TYPE_CLOSE);
					
					payload.put("header", DeviceInfoHelper.getMetadata(ctx));
					if (customParams != null) {
						payload.put("custom_data", customParams);
					}
					long sessionDuration = System.currentTimeMillis() - loadInitSessionTimestamp();
					payload.put("session_duration", sessionDuration);
					params.put("payload", payload);
				} catch(Exception e) {
					Logger.w("Error adding parameters to Close Session event: " + e.getMessage());
				}
				
				Logger.d("Sending Close Session event " + params.toString());
				ServerClient.executeRequestAsync(url, method, params);
			}
		}, endSessionTimeout);
	}
	
	/**
	 * Send a purchase (IAP) event with custom parameters to Memento
	 * 
	 * @param customUserId custom user id to override the automatically calculated userId
	 * @param customParams custom parameters wrapped inside a JSONObject
	 */
	public static void sendPurchaseEvent(String customUserId, JSONObject customParams) {
		final String url = "/ingest/event";
		final String method = "POST";
		final JSONObject params = new JSONObject();
		final JSONObject payload = new JSONObject();

		try {
			params.put("appId", user);
			final String userId = (customUserId == null || customUserId.trim().equals("")) ? loadUserId() : customUserId;
			params.put("userId", userId);
			params.put("timestamp", System.currentTimeMillis());
			params.put("type", TYPE_IAP);
			
			payload.put("header", DeviceInfoHelper.getMetadata(ctx));
			if (customParams != null) {
				payload.put("custom_data", customParams);
			}
			
			params.put("payload", payload);
		} catch(Exception e) {
			Logger.w("Error adding parameters to IAP event: " + e.getMessage());
		}
		
		Logger.d("Sending IAP event " + params.toString());
		ServerClient.executeRequestAsync(url, method, params);
	}
	
	
	/**
	 * Load the user id for the current installation: unique ID is the hash 
	 * of the concatenation of deviceId and timestamp
	 * @return
	 */
	public static String loadUserId() {
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final String userId = prefs.getString(PREFS_USER_ID, null);
		if (userId != null) {
			return userId;
		}
		final String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		final String installation = deviceId + System.currentTimeMillis();
		final String uniqueId = "" + Math.abs(installation.hashCode());
		
		// Save user id
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFS_USER_ID, uniqueId);
		editor.commit();
		
		return uniqueId;
	}
	
	/**
	 * Save the timestamp of the current Init Session event
	 */
	private static void saveInitSessionTimestamp() {
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PREFS_INIT_TIMESTAMP, System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Load the timestamp of the current Init Session event. If no Init Session event was stored the method returns -1
	 * @return
	 */
	private static long loadInitSessionTimestamp() {
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getLong(PREFS_INIT_TIMESTAMP, -1);
	}
}
