package com.ralrinex.org.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

import com.google.gson.Gson;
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An analytics event posted as JSON to the server's events endpoint. It can travel between Android
 * components as a Parcelable.
 */
@Deprecated
public class RalrinexEvent implements Parcelable {

	/**
	 * Init session event type.
	 */
	public static final String TYPE_INIT="init_session";
	/**
	 * Purchase event type.
	 */
	public static final String TYPE_IAP="purchase";
	/**
	 * Close session event type.
	 */
	public static final String TYPE_CLOSE="end_session";
	/**
	 * Private preferences file that holds only the last start session timestamp.
	 */
	private static final String PREFS_NAME = "com.ralrinex.prefs.events";
	private static final String PREFS_INIT_TIMESTAMP = "com.ralrinex.prefs.events.timestamp";
	
	private String userId;
	private String type;
	private long timestamp;
	private HashMap<String, Object> custom;
	private static final String TAG="Event";

	/**
	 * The user id is read from the global Ralrinex state at construction time; later changes there
	 * do not affect this event. The timestamp is the moment of construction.
	 */
	public RalrinexEvent(){
		userId = Ralrinex.getUserId();
		type = "defaultEvent";
		timestamp = System.currentTimeMillis();
		custom = new HashMap<String, Object>();
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them: userId, timestamp, type, then
	 * the bundle. Changing either side alone shifts every later read.
	 */
	public RalrinexEvent(Parcel in){
		userId = in.readString();
		timestamp = in.readLong();
		type = in.readString();
		Bundle bundle = in.readBundle(Bundle.class.getClassLoader());
		// Key "map" must match the key used in writeToParcel. A null map written there comes back
		// as null here, so custom can be null after unparcelling.
		custom = (HashMap<String, Object>) bundle.get("map");
	}
	
	/**
	 * Creates an event with the specified values.
	 * @param userId The user's identifier
	 * @param type The type of the event
	 * @param timestamp The timestamp of the event
	 * @param customInfo The custom parameters of the event
	 */
	public RalrinexEvent(String userId, String type, long timestamp, HashMap<String, Object> customInfo){
		// The custom map is stored as given, not copied. Later changes by the caller show up in
		// this event, and getCustomInfo returns the same instance.
		this.userId = userId;
		this.type = type;
		this.custom = customInfo;
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RalrinexEvent [timestamp=");
		builder.append(timestamp);
		builder.append(", ");
		if (userId != null) {
			builder.append("userId=").append(userId).append(", ");
		}
		if (type != null) {
			builder.append("type=").append(type).append(", ");
		}
		if (custom != null) {
			builder.append("custom=").append(custom);
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Sets the current user ID for this event.
	 * @param userId The user ID to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	/**
	 * Gets the current user ID for this event.
	 */
	public String getUserId(){
		return userId;
	}
	
	/**
	 * Gets the timestamp (milliseconds since January 1, 1970 UTC) of this event.
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Sets the timestamp (milliseconds since January 1, 1970 UTC) of this event.
	 * @param timestamp milliseconds since January 1, 1970 UTC
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Gets the type of this event.
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * Sets the type of this event.
	 * @param type The type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Gets the custom parameters of this event.
	 */
	public HashMap<String, Object> getCustomInfo() {
		return custom;
	}

	/**
	 * Sets the collection of custom parameters to this event.
	 * @param payload The collection of parameters to set
	 */
	public void setCustomInfo(HashMap<String, Object> payload) {
		this.custom = payload;
	}

	/**
	 * Uses all four fields, matching equals. Changing custom or any setter-backed field after the
	 * event is placed in a hash-based collection changes its hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		result = prime * result
				+ ((custom == null) ? 0 : custom.hashCode());
		// Folds the 64-bit timestamp into 32 bits by XOR-ing its high and low halves.
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RalrinexEvent other = (RalrinexEvent) obj;
		// The custom map is compared by content, so two events with equal maps but different
		// instances are equal.
		if (custom == null) {
			if (other.custom != null) {
				return false;
			}
		} else if (!custom.equals(other.custom)) {
			return false;
		}
		if (timestamp != other.timestamp) {
			return false;
		}
		if (userId == null) {
			if (other.userId != null) {
				return false;
			}
		} else if (!userId.equals(other.userId)) {
			return false;
		}
		if (type == null) {
			if (other.type != null) {
				return false;
			}
		} else if (!type.equals(other.type)) {
			return false;
		}
		return true;
	}

	/**
	 * Builds the wire form of one event. A null or empty userId falls back to ANDROID_ID. A null
	 * or empty type is left out. A timestamp of -1 is treated as unset and left out. The device
	 * header is always included, but custom_data is added only when the map is non-empty.
	 */
	private JSONObject toJson(Context ctx){
		Map<String,Object> map = new HashMap<String, Object>();
		Map<String,Object> customData=new HashMap<String, Object>();
		if(userId!=null && !userId.equals("")){
			map.put("userId", userId);
		}else{
			map.put("userId", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
		}
		if(type!=null && !type.equals("")){
			map.put("type", type);
		}
		if(timestamp!=-1){
			map.put("timestamp", timestamp);
		}
		customData.put("header", RalrinexDevice.getMetadata(ctx));
		if(custom!=null && !custom.isEmpty()){
			customData.put("custom_data", custom);
		}
		map.put("custom", customData);
		// Serialized with Gson and re-parsed so nested maps and objects reach the JSONObject as
		// plain JSON. If parsing fails, the stack trace is printed and null is returned.
		String jsonFixed = new Gson().toJson(map);
		JSONObject jsData=null;
		try {
			jsData = new JSONObject(jsonFixed);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsData;
	}
	
	/**
	 * Overwrites only the fields present in the response; absent keys leave current values. A null
	 * response changes nothing. On a JSONException, fields set before the failure stay set.
	 */
	public void parseRestResponse(String response){
		JSONObject jsob;
		if(response==null){
			return;
		}
		try {
			jsob = new JSONObject(response);
			
			if(jsob.has("userId")){
				setUserId((String) jsob.get("userId"));
			}
			if(jsob.has("type")){
				setType((String) jsob.get("type"));
			}
			if(jsob.has("timestamp")){
				setTimestamp((Long) jsob.get("timestamp"));
			}
			if(jsob.has("custom")){
				Type mapType = new TypeToken<HashMap<String, Object>>(){}.getType();
				HashMap<String,Object> customInfo = new Gson().fromJson(jsob.getString("custom"), mapType);
				// An empty custom object keeps the existing custom map instead of clearing it.
				if(!customInfo.isEmpty()){
					setCustomInfo(customInfo);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronously sends this event to the Ralrinex server. DO NOT USE THIS ON THE UI THREAD!
	 * @param ctx The application context
	 * @return The result of the operation. If successful, the data attribute is set to OK.
	 */
	public RalrinexResult<String> save(Context ctx){
		// Every send method posts to this same events endpoint, built from the configured
		// environment and server version.
		String url=Ralrinex.getEnvironment()+"/"+Ralrinex.getServerVersion()+"/events";
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true,false);
		
		// A single event is still wrapped in a one-element array under the "json" form field, the
		// same shape used by saveMultiple.
		JSONObject map=toJson(ctx);
		
		JSONArray array = new JSONArray();
		array.put(map);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json",array.toString() ));
		RalrinexResult<String> rawResponse=KRestClient.executeSync(KRestClient.RequestMethod.POST, url, headers, params);
		// The request has already been handed to the client here. In batch mode the caller gets
		// null rather than a result.
		if(KRestClient.isBatchEnabled()){
			return null;
		}
		if(!rawResponse.hasError()){
			Logger.i(TAG,"Save event response: "+rawResponse.getResult());
			// On success the server body is only logged; callers always receive "OK".
			return new RalrinexResult<String>(false, "OK", null);
		}else{
			Logger.e(TAG,"Save event response: "+rawResponse.getErrorResult().toString());
			return new RalrinexResult<String>(true, null,rawResponse.getErrorResult());
		}
		
	}
	
	/**
	 * Asynchronously sends this event to the Ralrinex server.
	 * @param ctx The application context
	 * @param listener The listener to receive the operation result
	 */
	public void saveAsync(Context ctx, final RalrinexListener<String> listener){
		String url=Ralrinex.getEnvironment()+"/"+Ralrinex.getServerVersion()+"/events";
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true,false);
		
		JSONObject map=toJson(ctx);
		
		JSONArray array = new JSONArray();
		array.put(map);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json",array.toString() ));
		
		try {
			KRestClient.executeAsync(KRestClient.RequestMethod.POST, url, headers, params, new KRestListener(){
				@Override
				public void onComplete(String response) {
					if(listener!=null){
						Logger.i(TAG,"save Complete. Response"+response);
						// The response body is not passed on: success is always reported as
						// SC_NO_CONTENT with "OK".
						listener.onComplete(new RalrinexResponse<String>(HttpStatus.SC_NO_CONTENT, "OK"));
					}

				}

				@Override
				public void onError(RalrinexError e) {
					if(listener!=null){
						Logger.e(TAG,"onError on save "+e);
						listener.onError(e);
					}
				}
			});
		} catch (Exception e) {
			if(listener!=null){
				listener.onError(new RalrinexError(-1,3, e.getMessage()));
			}

		}
				
	}
	
	/**
	 * Asynchronously sends this event to the Ralrinex server.
	 * @param ctx The application context
	 */
	public void saveAsync(Context ctx){
		saveAsync(ctx,null);
	}
	
	/**
	 * Synchronously sends a collection of events to the server. DO NOT USE THIS ON THE UI THREAD!
	 * @param ctx The application context
	 * @param events The list of events to send
	 * @return The result of the operation. If successful, it holds the server response.
	 */
	public static RalrinexResult<String> saveMultiple(Context ctx, ArrayList<RalrinexEvent> events){

		String url=Ralrinex.getEnvironment()+"/"+Ralrinex.getServerVersion()+"/events";
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true,false);
	
		JSONArray array = new JSONArray();
		for(RalrinexEvent event : events){
			array.put(event.toJson(ctx));
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json",array.toString() ));
		RalrinexResult<String> rawResponse=KRestClient.executeSync(KRestClient.RequestMethod.POST, url, headers, params);
		if(KRestClient.isBatchEnabled()){
			return null;
		}
		if(!rawResponse.hasError()){
			Logger.i(TAG,"Save multiple events response: "+rawResponse.getResult());
			// Unlike save, a successful result keeps the server response body.
			return rawResponse;
		}else{
			Logger.e(TAG,"Save multiple events response: "+rawResponse.getErrorResult().toString());
			return new RalrinexResult<String>(true, null,rawResponse.getErrorResult());
		}
		

	}
	
	/**
	 * Asynchronously sends a collection of events to the server.
	 * @param ctx The application context
	 * @param events The list of events to send
	 * @param listener The listener to receive the operation result
	 */
	public static void saveMultipleAsync(Context ctx, ArrayList<RalrinexEvent> events, final RalrinexListener<String> listener){

		// All events go in one request to the same endpoint used for single events.
		String url=Ralrinex.getEnvironment()+"/"+Ralrinex.getServerVersion()+"/events";
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true,false);
		JSONArray array = new JSONArray();
		for(RalrinexEvent event : events){
			array.put(event.toJson(ctx));
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json",array.toString() ));
		
		try {
			KRestClient.executeAsync(KRestClient.RequestMethod.POST, url, headers, params, new KRestListener(){
				@Override
				public void onComplete(String response) {
					if(listener!=null){
						Logger.i(TAG,"save Complete. Response"+response);
						// As with single saves, success is reported as SC_NO_CONTENT with "OK"
						// whatever the server returned.
						listener.onComplete(new RalrinexResponse<String>(HttpStatus.SC_NO_CONTENT, "OK"));
					}

				}

				@Override
				public void onError(RalrinexError e) {
					if(listener!=null){
						Logger.e(TAG,"onError on save "+e);
						listener.onError(e);
					}
				}
			});
		} catch (Exception e) {
			if(listener!=null){
				listener.onError(new RalrinexError(-1,3, e.getMessage()));
			}

		}
				
	}
	
	/**
	 * Asynchronously sends a collection of events to the server.
	 * @param ctx The application context
	 * @param events The list of events to send
	 */
	public static void saveMultipleAsync(Context ctx, ArrayList<RalrinexEvent> events){
		saveMultipleAsync(ctx,events,null);
	}
	
	/**
	 * Sends a Start Session event.
	 * @param ctx The application context
	 */
	public static void sendStartSessionEventAsync(Context ctx){
		sendStartSessionEventAsync(ctx,null,null,null);
	}
	
	
	/**
	 * Sends a Start Session event with custom parameters.
	 * @param ctx The application context
	 * @param userId The user's identifier
	 * @param customParams A list of optional parameters associated to the event.
	 * @param listener The listener to receive the operation result
	 */
	public static void sendStartSessionEventAsync(Context ctx , String userId, JSONObject customParams, final RalrinexListener<String> listener){
		String url=Ralrinex.getEnvironment()+"/"+Ralrinex.getServerVersion()+"/events";
		JSONObject params = new JSONObject();
		JSONObject payload=new JSONObject();
		
		// The start time is saved before the request is built or sent, so it is recorded even when
		// sending fails.
		saveInitSessionTimestamp(ctx);
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true,false);
		try {
			// User id resolution order: a non-blank argument, then the global Ralrinex user id,
			// then the device ANDROID_ID. Only the argument is trimmed before the blank check.
			if(userId == null || userId.trim().equals("") ){
				if(Ralrinex.getUserId()!=null && !Ralrinex.getUserId().equals("")){
					userId = Ralrinex.getUserId();
				}
				else{
					userId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
				}
			}
			params.put("userId", userId);
			// The event time is taken when the request is built, not supplied by the caller.
			params.put("timestamp", System.currentTimeMillis());
			params.put("type", TYPE_INIT);
			JSONObject headerData = new JSONObject(new Gson().toJson(RalrinexDevice.getMetadata(ctx)));
			payload.put("header", headerData);
			if(customParams != null ){
				payload.put("custom_data", customParams);
			}	
			params.put("custom", payload);
		} catch (Exception e) {
			Logger.w("RalrinexEvent","Error adding parameters to Init Session event: "+e.getMessage());
		}
		
		Logger.d("RalrinexEvent", "Sending Init Session event "+params.toString());
		
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		JSONArray parametersArray=new JSONArray();
		parametersArray.put(params);
		parameters.add(new BasicNameValuePair("json",parametersArray.toString()));
		
		try {
			KRestClient.executeAsync(KRestClient.RequestMethod.POST, url, headers, parameters, new KRestListener(){
				@Override
				public void onComplete(String response) {
					if(listener!=null){
						Logger.i(TAG,"Send start session event complete. Response"+response);
						listener.onComplete(new RalrinexResponse<String>(HttpStatus.SC_NO_CONTENT, "OK"));
					}

				}

				@Override
				public void onError(RalrinexError e) {
					if(listener!=null){
						Logger.e(TAG,"onError on send start session event "+e);
						listener.onError(e);
					}
				}
			});
		} catch (Exception e) {
			if(listener!=null){
				listener.onError(new RalrinexError(-1,3, e.getMessage()));
			}

		}
		
	}
	
	/**
	 * Sends a Close Session event.
	 * @param ctx The application context
	 */
	public static void sendCloseSessionEventAsync(Context ctx){
		sendCloseSessionEventAsync(ctx,null,null,null);
	}
	
	
	/**
	 * Sends a Close Session event with custom parameters, including the session duration.
	 * @param ctx The application context
	 * @param userId The user's identifier
	 * @param customParams A list of optional parameters associated to the event.
	 * @param listener The listener to receive the operation result
	 */
	public static void sendCloseSessionEventAsync(Context ctx , String userId, JSONObject customParams, final RalrinexListener<String> listener){
		String url=Ralrinex.getEnvironment()+"/"+Ralrinex.getServerVersion()+"/events";
		JSONObject params = new JSONObject();
		JSONObject payload=new JSONObject();
		
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true,false);
		try {
			if(userId == null || userId.trim().equals("") ){
				if(Ralrinex.getUserId()!=null && !Ralrinex.getUserId().equals("")){
					userId = Ralrinex.getUserId();
				}
				else{
					userId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
				}
			}
			params.put("userId", userId);
			params.put("timestamp", System.currentTimeMillis());
			params.put("type", TYPE_CLOSE);
			JSONObject headerData = new JSONObject(new Gson().toJson(RalrinexDevice.getMetadata(ctx)));
			payload.put("header", headerData);
			if(customParams != null ){
				payload.put("custom_data", customParams);
			}
			// Duration is measured from the last recorded start session. Closing does not clear
			// that start, so a second close measures from the same start. With no recorded start
			// the default is -1, so at now = 1,000,000 the duration is 1,000,001.
			long duration=System.currentTimeMillis()-loadInitSessionTimestamp(ctx);
			payload.put("session_duration",duration);
			
			params.put("custom", payload);
			
		} catch (Exception e) {
			Logger.w("RalrinexEvent","Error adding parameters to Close Session event: "+e.getMessage());
		}
		
		Logger.d("RalrinexEvent", "Sending Close Session event "+params.toString());
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		
		JSONArray parametersArray=new JSONArray();
		parametersArray.put(params);
		
		parameters.add(new BasicNameValuePair("json",parametersArray.toString()));
		
		try {
			KRestClient.executeAsync(KRestClient.RequestMethod.POST, url, headers, parameters, new KRestListener(){
				@Override
				public void onComplete(String response) {
					if(listener!=null){
						Logger.i(TAG,"Send close session event complete. Response"+response);
						listener.onComplete(new RalrinexResponse<String>(HttpStatus.SC_NO_CONTENT, "OK"));
					}

				}

				@Override
				public void onError(RalrinexError e) {
					if(listener!=null){
						Logger.e(TAG,"onError on send close session event "+e);
						listener.onError(e);
					}
				}
			});
		} catch (Exception e) {
			if(listener!=null){
				listener.onError(new RalrinexError(-1,3, e.getMessage()));
			}

		}
		
	}
	
	/**
	 * Sends a Purchase event with custom parameters.
	 * 
	 * @param ctx The application context
	 * @param userId The user's identifier
	 * @param customParams A list of optional parameters associated to the event.
	 * @param listener The listener to receive the operation result
	 */
	public static void sendPurchaseEventAsync(Context ctx , String userId, JSONObject customParams, final RalrinexListener<String> listener){
		String url=Ralrinex.getEnvironment()+"/"+Ralrinex.getServerVersion()+"/events";
		JSONObject params = new JSONObject();
		JSONObject payload=new JSONObject();
		
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true,false);
		try {
			if(userId == null || userId.trim().equals("") ){
				if(Ralrinex.getUserId()!=null && !Ralrinex.getUserId().equals("")){
					userId = Ralrinex.getUserId();
				}
				else{
					userId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
				}
			}
			params.put("userId", userId);
			params.put("timestamp", System.currentTimeMillis());
			params.put("type", TYPE_IAP);
			JSONObject headerData = new JSONObject(new Gson().toJson(RalrinexDevice.getMetadata(ctx)));
			payload.put("header", headerData);
			if(customParams != null ){
				payload.put("custom_data", customParams);
			}	
			params.put("custom", payload);
		} catch (Exception e) {
			Logger.w("RalrinexEvent","Error adding parameters to purchase event: "+e.getMessage());
		}
		
		Logger.d("RalrinexEvent", "Sending purchase event "+params.toString());

		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		
		JSONArray parametersArray=new JSONArray();
		parametersArray.put(params);
		
		parameters.add(new BasicNameValuePair("json",parametersArray.toString()));
		
		try {
			KRestClient.executeAsync(KRestClient.RequestMethod.POST, url, headers, parameters, new KRestListener(){
				@Override
				public void onComplete(String response) {
					if(listener!=null){
						Logger.i(TAG,"Send purchase event complete. Response"+response);
						listener.onComplete(new RalrinexResponse<String>(HttpStatus.SC_NO_CONTENT, "OK"));
					}

				}

				@Override
				public void onError(RalrinexError e) {
					if(listener!=null){
						Logger.e(TAG,"onError on send purchase event "+e);
						listener.onError(e);
					}
				}
			});
		} catch (Exception e) {
			if(listener!=null){
				listener.onError(new RalrinexError(-1,3, e.getMessage()));
			}

		}
		
	}
	
	/**
	 * Synchronously sends a Start Session event. DO NOT USE THIS METHOD ON THE UI THREAD!
	 * @param ctx The application context
	 * @return The result of the operation. If successful, the data attribute is set to OK.
	 */
	public static RalrinexResult<String> sendStartSessionEvent(Context ctx){
		return sendStartSessionEvent(ctx, null,null);
	}
	
	/**
	 * Synchronously sends a Start Session event with custom parameters.
	 * DO NOT USE THIS METHOD ON THE UI THREAD!
	 * @param ctx The application context
	 * @param userId The user's identifier
	 * @param customParams A list of optional parameters associated to the event.
	 * @return The result of the operation. If successful, the data attribute is set to OK.
	 */
	public static RalrinexResult<String> sendStartSessionEvent(Context ctx ,String userId, JSONObject customParams){
		String url=Ralrinex.getEnvironment()+"/"+Ralrinex.getServerVersion()+"/events";
		JSONObject params = new JSONObject();
		JSONObject payload=new JSONObject();
		// Saved before sending, so a failed send still resets the session start used by close
		// events.
		saveInitSessionTimestamp(ctx);
		
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true,false);
		try {
			if(userId == null || userId.trim().equals("") ){
				if(Ralrinex.getUserId()!=null && !Ralrinex.getUserId().equals("")){
					userId = Ralrinex.getUserId();
				}
				else{
					userId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
				}
			}
			params.put("userId", userId);
			params.put("timestamp", System.currentTimeMillis());
			params.put("type", TYPE_INIT);
			JSONObject headerData = new JSONObject(new Gson().toJson(RalrinexDevice.getMetadata(ctx)));
			payload.put("header", headerData);
			if(customParams != null ){
				payload.put("custom_data", customParams);
			}	
			params.put("custom", payload);
		} catch (Exception e) {
			Logger.w("RalrinexEvent","Error adding parameters to Init Session event: "+e.getMessage());
		}

		Logger.d("RalrinexEvent", "Sending Init Session event "+params.toString());
		
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		JSONArray parametersArray=new JSONArray();
		parametersArray.put(params);
		parameters.add(new BasicNameValuePair("json",parametersArray.toString()));
		
		RalrinexResult<String> rawResponse=KRestClient.executeSync(KRestClient.RequestMethod.POST, url, headers, parameters);
		// Checked after the request was issued. In batch mode null is returned, so callers must
		// handle a null result.
		if(KRestClient.isBatchEnabled()){
			return null;
		}
		if(!rawResponse.hasError()){
			Logger.i(TAG,"Send start session event complete. Response "+rawResponse.getResult());
			return new RalrinexResult<String>(false, "OK", null);
		}else{
			Logger.e(TAG,"onError on send start session event "+rawResponse.getErrorResult().toString());
			return new RalrinexResult<String>(true,null,rawResponse.getErrorResult());
		}
		
	}
	
	
	/**
	 * Synchronously sends a Close Session event. DO NOT USE THIS METHOD ON THE UI THREAD!
	 * @param ctx The application context
	 * @return The result of the operation. If successful, the data attribute is set to OK.
	 */
	public static RalrinexResult<String> sendCloseSessionEvent(Context ctx){
		return sendCloseSessionEvent(ctx, null,null);
	}
	
	
	/**
	 * Synchronously sends a Close Session event with custom parameters, including the session duration.
	 * DO NOT USE THIS METHOD ON THE UI THREAD!
	 * @param ctx The application context
	 * @param userId The user's identifier
	 * @param customParams A list of optional parameters associated to the event.
	 * @return The result of the operation. If successful, the data attribute is set to OK.
	 */
	public static RalrinexResult<String> sendCloseSessionEvent(Context ctx ,String userId, JSONObject customParams){
		String url=Ralrinex.getEnvironment()+"/"+Ralrinex.getServerVersion()+"/events";
		JSONObject params = new JSONObject();
		JSONObject payload=new JSONObject();
		
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true,false);
		try {
			if(userId == null || userId.trim().equals("") ){
				if(Ralrinex.getUserId()!=null && !Ralrinex.getUserId().equals("")){
					userId = Ralrinex.getUserId();
				}
				else{
					userId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
				}
			}
			params.put("userId", userId);
			params.put("timestamp", System.currentTimeMillis());
			params.put("type", TYPE_CLOSE);
			
			JSONObject headerData = new JSONObject(new Gson().toJson(RalrinexDevice.getMetadata(ctx)));
			payload.put("header", headerData);
			if(customParams != null ){
				payload.put("custom_data", customParams);
			}
			// Same duration rule as the async close: measured from the last saved start, and equal
			// to now + 1 when nothing was saved.
			long duration=System.currentTimeMillis()-loadInitSessionTimestamp(ctx);
			payload.put("session_duration",duration);
			
			params.put("custom", payload);
		} catch (Exception e) {
			Logger.w("RalrinexEvent","Error adding parameters to Close Session event: "+e.getMessage());
		}
		
		Logger.d("RalrinexEvent", "Sending Close Session event "+params.toString());
				
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		
		JSONArray parametersArray=new JSONArray();
		parametersArray.put(params);
		
		parameters.add(new BasicNameValuePair("json",parametersArray.toString()));
		RalrinexResult<String> rawResponse=KRestClient.executeSync(KRestClient.RequestMethod.POST, url, headers, parameters);
		if(KRestClient.isBatchEnabled()){
			return null;
		}
		if(!rawResponse.hasError()){
			Logger.i(TAG,"Send close session event complete. Response "+rawResponse.getResult());
			return new RalrinexResult<String>(false, "OK", null);
		}else{
			Logger.e(TAG,"onError on send close session event "+rawResponse.getErrorResult().toString());
			return new RalrinexResult<String>(true,null,rawResponse.getErrorResult());
		}
		
	}
	
	
	/**
	 * Synchronously sends a Purchase event with custom parameters.
	 * DO NOT USE THIS METHOD ON THE UI THREAD!
	 * 
	 * @param ctx The application context
	 * @param userId The user's identifier
	 * @param customParams A list of optional parameters associated to the event.
	 * @return The result of the operation. If successful, the data attribute is set to OK.
	 */
	public static RalrinexResult<String> sendPurchaseEvent(Context ctx,String userId, JSONObject customParams){
		String url=Ralrinex.getEnvironment()+"/"+Ralrinex.getServerVersion()+"/events";
		JSONObject params = new JSONObject();
		JSONObject payload=new JSONObject();
		
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true,false);
		try {
			if(userId == null || userId.trim().equals("") ){
				if(Ralrinex.getUserId()!=null && !Ralrinex.getUserId().equals("")){
					userId = Ralrinex.getUserId();
				}
				else{
					userId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

				}
			}
			params.put("userId", userId);
			params.put("timestamp", System.currentTimeMillis());
			params.put("type", TYPE_IAP);
			JSONObject headerData = new JSONObject(new Gson().toJson(RalrinexDevice.getMetadata(ctx)));
			payload.put("header", headerData);
			if(customParams != null ){
				payload.put("custom_data", customParams);
			}	
			params.put("custom", payload);
		} catch (Exception e) {
			Logger.w("RalrinexEvent","Error adding parameters to purchase event: "+e.getMessage());
		}
		
		Logger.d("RalrinexEvent", "Sending purchase event "+params.toString());
		
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		JSONArray parametersArray=new JSONArray();
		parametersArray.put(params);
		parameters.add(new BasicNameValuePair("json",parametersArray.toString()));
		RalrinexResult<String> rawResponse=KRestClient.executeSync(KRestClient.RequestMethod.POST, url, headers, parameters);
		if(KRestClient.isBatchEnabled()){
			return null;
		}
		if(!rawResponse.hasError()){
			Logger.i(TAG,"Send purchase event complete. Response "+rawResponse.getResult());
			return new RalrinexResult<String>(false, "OK", null);
		}else{
			Logger.e(TAG,"onError on send purchase event "+rawResponse.getErrorResult().toString());
			return new RalrinexResult<String>(true,null,rawResponse.getErrorResult());
		}
		
		
	}
	
	/**
	 * No file descriptors are written to the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userId);
		dest.writeLong(timestamp);
		dest.writeString(type);
		Bundle bundle = new Bundle();
		// Stored as a Serializable inside a Bundle, so every value in the map must also be
		// Serializable or writing the parcel fails.
		bundle.putSerializable("map",custom);
		dest.writeBundle(bundle);
	}

	/**
	 * Required by Parcelable to rebuild events and arrays of events from a parcel.
	 */
	public static final Parcelable.Creator<RalrinexEvent> CREATOR
    = new Parcelable.Creator<RalrinexEvent>() {
		public RalrinexEvent createFromParcel(Parcel in) {
			return new RalrinexEvent(in);
		}

		public RalrinexEvent[] newArray(int size) {
			return new RalrinexEvent[size];
		}
	};
	
	/**
	 * Records the start of the current session in private preferences, so the value survives
	 * process restarts. Each start session call overwrites it. commit() writes synchronously, so
	 * the calling thread waits for the disk write.
	 */
	private static void saveInitSessionTimestamp(Context ctx){
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PREFS_INIT_TIMESTAMP, System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Returns -1 when no start session has ever been recorded. Close session events use this value
	 * as their start time.
	 */
	private static long loadInitSessionTimestamp(Context ctx){
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getLong(PREFS_INIT_TIMESTAMP, -1);
	}

}
