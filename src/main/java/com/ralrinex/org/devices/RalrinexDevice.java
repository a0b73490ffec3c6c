/*
 * Models one device registered with the Ralrinex service and moves it between three forms: a JSON
 * body for REST calls, parsed server replies, and an Android Parcel. The save, replace, get and
 * delete methods each come in a blocking and a listener-based form. Each builds a URL from
 * Ralrinex's environment and server version and sends through KRestClient; save, replace and get
 * then merge a successful reply back into this same object with parseRestResponse. Save and
 * replace first overwrite metaValues with a fresh getMetadata snapshot of build, telephony,
 * network, settings and root-check values. Objects made by the default or field constructor need
 * Ralrinex to hold a context already.
 */
package com.ralrinex.org.devices;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestClient.RequestMethod;
import com.ralrinex.org.KRestListener;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.Logger;
import com.ralrinex.org.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * equals, hashCode and toString all cover the same nine instance fields, so two devices are equal
 * only when their server fields, timestamps and both maps all match.
 */
public class RalrinexDevice implements Parcelable{

	private static final String TAG = "Devices";

	/**
	 * toJson sends these names lowercased and both parsers read them back uppercased, so a server
	 * value must match a constant name ignoring case, e.g. "gcm" becomes GCM.
	 */
	public enum NotificationService{
		GCM,
		APNS
	}
	
	/**
	 * Both non-parcel constructors set GCM; toJson calls name() on this field, so it must be
	 * non-null whenever a device is sent.
	 */
	private NotificationService notificationService;
	/**
	 * Server-assigned id: toJson never sends it, replies fill it, and delete and deleteAsync build
	 * their URL from it.
	 */
	private String id;
	/**
	 * Defaults to ANDROID_ID in the non-parcel constructors and is sent on every save and replace.
	 */
	private String uniqueIdentifier;
	private String notificationToken;

	/**
	 * Sent as notificationEnable; stays true until a caller or a reply changes it.
	 */
	private boolean areNotificationsEnabled = true;
	/**
	 * May be null; toJson leaves it out when null or empty, and the parsers replace it only with a
	 * non-empty map.
	 */
	private HashMap<String, Object> customValues;
	/**
	 * save, replace and their async forms overwrite this with getMetadata before sending, so a
	 * caller's own metadata is not what reaches the server.
	 */
	private HashMap<String, Object> metaValues;
	/**
	 * Set only from server replies or a parcel; toJson does not send either timestamp.
	 */
	private long createdAt;
	private long updatedAt;
	
	/**
	 * Requires Ralrinex to hold a context already; the identifier defaults to this device's
	 * ANDROID_ID.
	 */
	public RalrinexDevice(){
		notificationService = NotificationService.GCM;
		uniqueIdentifier = Secure.getString(Ralrinex.getContext().getContentResolver(),	Secure.ANDROID_ID); 
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later read. Each bundle always carries a "map" entry, because
	 * writeToParcel substitutes an empty map for null, so after a round trip both maps are
	 * non-null.
	 */
	public RalrinexDevice(Parcel in){	
		this.notificationToken  = in.readString();
		this.notificationService = (NotificationService) in.readSerializable();
		// writeToParcel stores the flag boxed with writeSerializable, so it comes back as a
		// Boolean and is unboxed here.
		this.areNotificationsEnabled = (Boolean) in.readSerializable();
		Bundle customBundle = in.readBundle( Bundle.class.getClassLoader() );
		Bundle metaBundle = in.readBundle( Bundle.class.getClassLoader() );
		this.customValues = (HashMap<String, Object>) customBundle.get("map");
		this.metaValues = (HashMap<String, Object>) metaBundle.get("map");
		this.id = in.readString();
		this.uniqueIdentifier = in.readString();
		this.createdAt = in.readLong();
		this.updatedAt = in.readLong();
	}
	
	/**
	 * Keeps the caller's map references rather than copies, so later changes to those maps show up
	 * in this device and in what toJson sends.
	 */
	public RalrinexDevice(String notificationToken, boolean areNotificationsEnabled,
			HashMap<String, Object> customValues,HashMap<String, Object> metaValues) {
		notificationService = NotificationService.GCM; 
		this.notificationToken = notificationToken;
		this.areNotificationsEnabled = areNotificationsEnabled;
		this.customValues = customValues;
		this.metaValues = metaValues;
		uniqueIdentifier = Secure.getString(Ralrinex.getContext().getContentResolver(),	Secure.ANDROID_ID); 
	}
    
	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public String getNotificationToken() {
		return notificationToken;
	}

	public void setNotificationToken(String notificationToken) {
		this.notificationToken = notificationToken;
	}

	public boolean areNotificationsEnabled() {
		return areNotificationsEnabled;
	}

	public void setNotificationsEnabled(boolean areNotificationsEnabled) {
		this.areNotificationsEnabled = areNotificationsEnabled;
	}

	public HashMap<String, Object> getCustomValues() {
		return customValues;
	}

	public void setCustomValues(HashMap<String, Object> customValues) {
		this.customValues = customValues;
	}

	public HashMap<String, Object> getMetaValues() {
		return metaValues;
	}

	public void setMetaValues(HashMap<String, Object> metaValues) {
		this.metaValues = metaValues;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public NotificationService getNotificationService() {
		return notificationService;
	}

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}
	
	public String getUniqueIdentifier() {
		return uniqueIdentifier;
	}

	public void setUniqueIdentifier(String uniqueIdentifier) {
		this.uniqueIdentifier = uniqueIdentifier;
	}

	@Override
	public int hashCode() {
		// Uses the same fields equals compares, so equal devices hash alike; 1231 and 1237 are the
		// values Boolean.hashCode uses, and the shift-xor folds each long the way Long.hashCode
		// does.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ (areNotificationsEnabled ? 1231 : 1237);
		result = prime * result + (int) (createdAt ^ (createdAt >>> 32));
		result = prime * result
				+ ((customValues == null) ? 0 : customValues.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result
				+ ((metaValues == null) ? 0 : metaValues.hashCode());
		result = prime
				* result
				+ ((notificationService == null) ? 0 : notificationService
						.hashCode());
		result = prime
				* result
				+ ((notificationToken == null) ? 0 : notificationToken
						.hashCode());
		result = prime
				* result
				+ ((uniqueIdentifier == null) ? 0 : uniqueIdentifier.hashCode());
		result = prime * result + (int) (updatedAt ^ (updatedAt >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match rather than instanceof, so an instance of a subclass never equals a
		// plain RalrinexDevice.
		if (getClass() != obj.getClass())
			return false;
		RalrinexDevice other = (RalrinexDevice) obj;
		if (areNotificationsEnabled != other.areNotificationsEnabled)
			return false;
		if (createdAt != other.createdAt)
			return false;
		if (customValues == null) {
			if (other.customValues != null)
				return false;
		} else if (!customValues.equals(other.customValues))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (metaValues == null) {
			if (other.metaValues != null)
				return false;
		} else if (!metaValues.equals(other.metaValues))
			return false;
		// Enum constants are singletons, so comparing identity is enough and also covers null on
		// either side.
		if (notificationService != other.notificationService)
			return false;
		if (notificationToken == null) {
			if (other.notificationToken != null)
				return false;
		} else if (!notificationToken.equals(other.notificationToken))
			return false;
		if (uniqueIdentifier == null) {
			if (other.uniqueIdentifier != null)
				return false;
		} else if (!uniqueIdentifier.equals(other.uniqueIdentifier))
			return false;
		if (updatedAt != other.updatedAt)
			return false;
		return true;
	}

	@Override
	public String toString(){
		// Null fields are left out entirely, while the flag and both timestamps always appear, so
		// two devices differing only in null fields print the same text.
		return "{" + (notificationToken!=null ? "notificationToken="+notificationToken+", " : "") 
				   + (notificationService!=null ? "notificationService="+notificationService+", " : "" )
				   + "areNotificationsEnabled="+areNotificationsEnabled + ", "
				   + (customValues!=null ? "custom="+ customValues +", " : "") 
				   + (metaValues!=null ? "metadata="+ metaValues +", ": "") 
				   + (this.id!=null ? "id=" + id + ", " : "")
				   + (this.uniqueIdentifier!=null ? "uniqueIdentifier=" + uniqueIdentifier + ", " : "")
				   + "createdAt=" + createdAt +", updatedAt=" + updatedAt+ "}";
	}

	/**
	 * Merges a single-object JSON reply into this device. Only keys present in the reply are
	 * copied, so absent keys keep their current values. A null response does nothing; a
	 * JSONException is printed and swallowed, possibly after earlier keys were already applied.
	 */
	public void parseRestResponse(String response) {
		if(response != null){
			try {
				JSONObject jsob = new JSONObject(response);
				if(jsob.has("id")){
				  this.id = jsob.getString("id");
				}
				if(jsob.has("uniqueIdentifier")){
					this.uniqueIdentifier = jsob.getString("uniqueIdentifier");
				}
				if(jsob.has("notificationToken")){
					this.notificationToken = jsob.getString("notificationToken");
				}
				// The wire key is notificationEnable, which differs from the Java field name.
				if(jsob.has("notificationEnable")){
					this.areNotificationsEnabled = jsob.getBoolean("notificationEnable");
				}
				if(jsob.has("notificationService")){
					String serviceType = jsob.getString("notificationService");
					this.notificationService =  NotificationService.valueOf(serviceType.toUpperCase());
				}
				if(jsob.has("createdAt")){
					// getString also turns a JSON number into text, so the value parses whether
					// the server sends 42 or "42".
					this.createdAt = Long.valueOf( jsob.getString("createdAt") );
				}
				if(jsob.has("updatedAt")){
					this.updatedAt = Long.valueOf( jsob.getString("updatedAt") );
				}
				if(jsob.has("custom")){
					Type mapType = new TypeToken<HashMap<String, Object>>(){}.getType();
					// getString on a nested object returns its JSON text, which Gson reads into a
					// map; numeric values inside come back as Double.
					HashMap<String, Object> deviceCustom = new Gson().fromJson(jsob.getString("custom"), mapType);
					// An empty map leaves the previous customValues in place rather than clearing
					// it; the same holds for metadata below.
					if(! deviceCustom.isEmpty()){
						this.customValues = deviceCustom;
					}
				}
				if(jsob.has("metadata")){
					Type mapType = new TypeToken<HashMap<String, Object>>(){}.getType();
					HashMap<String, Object> deviceMeta = new Gson().fromJson(jsob.getString("metadata"), mapType);
					if(! deviceMeta.isEmpty()){
						this.metaValues = deviceMeta;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds one new device per array element, with the same key rules as parseRestResponse. Each
	 * starts from the no-arg constructor, so a context must be set and uniqueIdentifier defaults
	 * to ANDROID_ID when the element lacks it. A null response yields an empty list; a
	 * JSONException stops the loop and returns the devices already added.
	 */
	public static ArrayList<RalrinexDevice> parseRestListResponse(String response){
		ArrayList<RalrinexDevice> deviceList = new  ArrayList<RalrinexDevice>();
		if(response != null){
			try {
				JSONArray jsar = new JSONArray(response);
				for (int i = 0; i < jsar.length(); i++) {
					RalrinexDevice device =  new RalrinexDevice();
					if(jsar.getJSONObject(i).has("id")){
						device.setId ( jsar.getJSONObject(i).getString("id") );
					}
					if(jsar.getJSONObject(i).has("notificationToken")){
						device.setNotificationToken(jsar.getJSONObject(i).getString("notificationToken") );
					}
					if(jsar.getJSONObject(i).has("uniqueIdentifier")){
						device.setUniqueIdentifier(jsar.getJSONObject(i).getString("uniqueIdentifier"));
					}
					if(jsar.getJSONObject(i).has("notificationEnable")){
						device.setNotificationsEnabled(jsar.getJSONObject(i).getBoolean("notificationEnable"));
					}
					if(jsar.getJSONObject(i).has("notificationService")){
						String serviceType = jsar.getJSONObject(i).getString("notificationService");
						device.setNotificationService(NotificationService.valueOf(serviceType.toUpperCase()));
					}
					if(jsar.getJSONObject(i).has("createdAt")){
						device.setCreatedAt(Long.valueOf( jsar.getJSONObject(i).getString("createdAt") ));
					}
					if(jsar.getJSONObject(i).has("updatedAt")){
						device.setUpdatedAt(Long.valueOf( jsar.getJSONObject(i).getString("updatedAt") ));
					}
					if(jsar.getJSONObject(i).has("custom")){
						Type mapType = new TypeToken<HashMap<String, Object>>(){}.getType();
						HashMap<String, Object> deviceCustom = new Gson().fromJson(jsar.getJSONObject(i).getString("custom"), mapType);
						if(! deviceCustom.isEmpty()){
							device.setCustomValues(deviceCustom);
						}
					}
					if(jsar.getJSONObject(i).has("metadata")){
						Type mapType = new TypeToken<HashMap<String, Object>>(){}.getType();
						HashMap<String, Object> deviceMeta = new Gson().fromJson(jsar.getJSONObject(i).getString("metadata"), mapType);
						if(! deviceMeta.isEmpty()){
							device.setMetaValues(deviceMeta);
						}
					}
					deviceList.add(device);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return deviceList;
	}

	/**
	 * Builds the request body: the service name lowercased, the token, notificationEnable and
	 * uniqueIdentifier always; custom and metadata only when non-empty. The map passes through
	 * Gson first, so nested HashMaps become JSON objects, and is then reparsed into a JSONObject;
	 * if that reparse fails the method returns null.
	 */
	public JSONObject toJson() {		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("notificationService", this.notificationService.name().toLowerCase());
		map.put("notificationToken", this.notificationToken);
		map.put("notificationEnable", this.areNotificationsEnabled);
		map.put("uniqueIdentifier", this.uniqueIdentifier);
		if(customValues != null && ! customValues.isEmpty()){
			map.put("custom", this.customValues);
		}if(metaValues != null && ! metaValues.isEmpty()){
			map.put("metadata", this.metaValues);
		}
		String jsonFixed = new Gson().toJson(map);

		JSONObject jsData = null;
		try {
			jsData = new JSONObject(jsonFixed);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsData;
	}

	/**
	 * Blocking POST to environment/serverVersion/devices. On success the reply is merged into this
	 * object and the result wraps this same instance, not a copy; on error the result carries the
	 * error and no device.
	 */
	public RalrinexResult<RalrinexDevice> save(Context ctx){
		String url = Ralrinex.getEnvironment() + "/"+ Ralrinex.getServerVersion() 
				+ "/devices";
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false); 
		// Runs before toJson so that the fresh snapshot goes into the request body.
		this.metaValues  = RalrinexDevice.getMetadata(ctx);
		JSONObject map = toJson();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));
		RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.POST, url, headers, params);
		// When KRestClient reports batch mode, null is returned whatever the raw response holds,
		// and this device is not updated.
		if(KRestClient.isBatchEnabled()){
			return null;
		}
		if(!rawResponse.hasError()){
			Logger.i(TAG, rawResponse.getResult());
			parseRestResponse(rawResponse.getResult());
			return new RalrinexResult<RalrinexDevice>(false, this, null);
		}else{
			Logger.e(TAG, rawResponse.getErrorResult().toString());
			return new RalrinexResult<RalrinexDevice>(true, null ,rawResponse.getErrorResult());
		}	
	}
	
	/**
	 * Same request as save, sent through executeAsync. The listener receives this same device
	 * object, updated from the reply, with status SC_OK. Metadata is still gathered on the calling
	 * thread before the request starts.
	 */
	public void saveAsync(Context ctx, final RalrinexListener<RalrinexDevice> listener ){
		String url = Ralrinex.getEnvironment() + "/"+ Ralrinex.getServerVersion() 
				+ "/devices";
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false); 
		this.metaValues  = RalrinexDevice.getMetadata(ctx);
		JSONObject map = toJson();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));
		try {
			KRestClient.executeAsync(RequestMethod.POST, url, headers, params, new KRestListener() {

				@Override
				public void onComplete(String response) {
					// Parsing sits inside the null check, so with no listener the reply is not
					// merged into this device at all.
					if(listener != null){
						Logger.i(TAG, "save Device Complete. Response"+response);
						parseRestResponse(response);
						listener.onComplete(new RalrinexResponse<RalrinexDevice>(HttpStatus.SC_OK, RalrinexDevice.this));
					}

				} 

				@Override
				public void onError(RalrinexError e) {
					if(listener != null){
						Logger.e(TAG, "onError on save device" + e);
						listener.onError(e);
					}
				}
			});
		} catch (Exception e) {
			// An exception thrown while starting the request is passed to onError as a
			// RalrinexError built from its message.
			if(listener != null){
				listener.onError(new RalrinexError(-1, 3, e.getMessage()));
			}
		}
	}

	/**
	 * Same method, headers and body as save; it differs only in the trailing slash on the URL and
	 * in its log text.
	 */
	public RalrinexResult<RalrinexDevice> replace(Context ctx){
		String url = Ralrinex.getEnvironment() + "/"+ Ralrinex.getServerVersion() 
				+ "/devices/";
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false); 
		this.metaValues  = RalrinexDevice.getMetadata(ctx);
		JSONObject map = toJson();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));
		RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.POST, url, headers, params);
		if(KRestClient.isBatchEnabled()){
			return null;
		}
		if(!rawResponse.hasError()){
			Logger.i(TAG, "Replace device response: " +rawResponse.getResult());
			parseRestResponse(rawResponse.getResult());
			return new RalrinexResult<RalrinexDevice>(false, this, null);
		}else{
			Logger.e(TAG, "Replace device response: " +rawResponse.getErrorResult().toString());
			return new RalrinexResult<RalrinexDevice>(true, null ,rawResponse.getErrorResult());
		}
	}

	/**
	 * Asynchronous form of replace, wired like saveAsync: the reply is merged and reported only
	 * when a listener is present.
	 */
	public void replaceAsync(Context ctx, final RalrinexListener<RalrinexDevice> listener ){
		String url = Ralrinex.getEnvironment() + "/"+ Ralrinex.getServerVersion() 
				+ "/devices/";
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false); 
		this.metaValues  = RalrinexDevice.getMetadata(ctx);
		JSONObject map = toJson();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));
		try {
			KRestClient.executeAsync(RequestMethod.POST, url, headers, params, new KRestListener() {

				@Override
				public void onComplete(String response) {
					if(listener != null){
						Logger.i(TAG, "replace device Complete. Response"+response);
						parseRestResponse(response);
						listener.onComplete(new RalrinexResponse<RalrinexDevice>(HttpStatus.SC_OK, RalrinexDevice.this));
					}

				} 

				@Override
				public void onError(RalrinexError e) {
					if(listener != null){
						Logger.e(TAG, "onError on replace device "+e);
						listener.onError(e);
					}
				}
			});
		} catch (Exception e) {
			if(listener != null){
				listener.onError(new RalrinexError(-1, 3, e.getMessage()));
			}
		}
	}

	/**
	 * Loads the device with the given id into this object rather than a new one, so fields the
	 * reply omits keep their current values. When Utils.isValidString rejects the id, no request
	 * is sent and an error result is returned at once.
	 */
	public RalrinexResult<RalrinexDevice> get(String id){
		if(Utils.isValidString(id)){
			String url = Ralrinex.getEnvironment() + "/"+ Ralrinex.getServerVersion() 
					+ "/devices/"+id;
			ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false); 
			RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.GET, url, headers, null);
			if(KRestClient.isBatchEnabled()){
				return null;
			}
			if(!rawResponse.hasError()){
				Logger.i(TAG, "Replace device response: " +rawResponse.getResult());
				parseRestResponse(rawResponse.getResult());
				return new RalrinexResult<RalrinexDevice>(false, this, null);
			}else{
				Logger.e(TAG, "Replace device response: " +rawResponse.getErrorResult().toString());
				return new RalrinexResult<RalrinexDevice>(true, null ,rawResponse.getErrorResult());
			}

		}else{
			Logger.e(TAG,"Wrong id param");
			return new RalrinexResult<RalrinexDevice>(true, null, new RalrinexError(-1, 3, "A valid id is required."));
		}
	}

	/**
	 * Listener form of get. The invalid-id branch calls onError without a null check, so a caller
	 * that may pass a rejected id must supply a listener.
	 */
	public void getAsync(String id, final RalrinexListener<RalrinexDevice> listener){

		if(Utils.isValidString(id)){

			String url = Ralrinex.getEnvironment() + "/"+ Ralrinex.getServerVersion() 
					+ "/devices/"+id;
			ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false); 
			try {
				KRestClient.executeAsync(RequestMethod.GET, url, headers, null, new KRestListener() {
					@Override
					public void onComplete(String response) {
						if(listener != null){
							Logger.i(TAG, "get Complete. Response"+response);
							parseRestResponse(response);
							listener.onComplete(new RalrinexResponse<RalrinexDevice>(HttpStatus.SC_OK, RalrinexDevice.this));
						}
					}

					@Override
					public void onError(RalrinexError e) {
						if(listener != null){
							Logger.e(TAG, "onError on get "+e);
							listener.onError(e);
						}
					}
				});
			} catch (Exception e) {
				if(listener != null){
					listener.onError(new RalrinexError(-1, 3, e.getMessage()));
				}
			}
		}else{
			listener.onError(new RalrinexError(-1, 3, "A valid id is required."));
			Logger.e(TAG,"onError on get A valid id is required.");
		}
	}

	/**
	 * Blocking DELETE of devices/ plus this device's current id, so the id should already be set,
	 * for example by save or get. A successful reply is logged but not parsed: the result is the
	 * fixed string "OK" and this object's fields stay as they were.
	 */
	public RalrinexResult<String> delete(){
		String url = Ralrinex.getEnvironment() + "/"+ Ralrinex.getServerVersion() 
				+ "/devices/"+this.getId();

		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false); 
		RalrinexResult<String> rawResponse = KRestClient.executeSync(RequestMethod.DELETE, url, headers, null);
		if(KRestClient.isBatchEnabled()){
			return null;
		}
		if(!rawResponse.hasError()){
			Logger.i(TAG, "Replace device response: " +rawResponse.getResult());
			return new RalrinexResult<String>(false, "OK", null);
		}else{
			Logger.e(TAG, "Replace device response: " +rawResponse.getErrorResult().toString());
			return new RalrinexResult<String>(true, null ,rawResponse.getErrorResult());
		}
	}

	/**
	 * Reports success as SC_NO_CONTENT with "OK", where the other async methods report SC_OK; as
	 * in delete, the reply body is not parsed.
	 */
	public void deleteAsync(final RalrinexListener<String> listener){
		String url = Ralrinex.getEnvironment() + "/"+ Ralrinex.getServerVersion() 
				+ "/devices/"+this.getId();

		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false); 
		try {
			KRestClient.executeAsync(RequestMethod.DELETE, url, headers, null, new KRestListener() {
				@Override
				public void onComplete(String response) {
					if(listener != null){
						Logger.i(TAG,"delete Complete. Response "+response);
						listener.onComplete(new RalrinexResponse<String>(HttpStatus.SC_NO_CONTENT, "OK"));
					}
				}

				@Override
				public void onError(RalrinexError e) {
					if(listener != null){
						Logger.e(TAG, "onError on delete "+ e.toString());
						listener.onError(e);
					}
				}
			});
		} catch (Exception e) {
			if(listener != null){
				listener.onError(new RalrinexError(-1, 3, e.getMessage()));
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here is the read order of the Parcel constructor. Each map goes into its own
	 * Bundle under "map" as a Serializable, so every value in customValues and metaValues must
	 * itself be serializable for the write to succeed.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.notificationToken);
		dest.writeSerializable(this.notificationService);
		dest.writeSerializable(this.areNotificationsEnabled);
		Bundle customBundle = new Bundle();
		if(this.customValues != null){
			customBundle.putSerializable("map", this.customValues);
		}else{
			customBundle.putSerializable("map", new HashMap<String, Object>());
		}
		dest.writeBundle(customBundle);
		Bundle metaBundle = new Bundle();
		if(this.metaValues != null){
			metaBundle.putSerializable("map", this.metaValues);
		}else{
			metaBundle.putSerializable("map", new HashMap<String, Object>());
		}
		dest.writeBundle(metaBundle);
		if(this.id != null){
			dest.writeString(this.id);
		}else{
			// A null id is written as an empty string, so the copy read back holds "" rather than
			// null.
			dest.writeString("");
		}
		dest.writeString(uniqueIdentifier);
		dest.writeLong(this.createdAt);
		dest.writeLong(this.updatedAt);
		
	}

	/**
	 * Android looks up this static field by name to rebuild devices, and arrays of them, from a
	 * parcel.
	 */
	public static final Parcelable.Creator<RalrinexDevice> CREATOR = new Parcelable.Creator<RalrinexDevice>() {
		public RalrinexDevice createFromParcel(Parcel in) {
			return new RalrinexDevice(in);
		}

		public RalrinexDevice[] newArray(int size) {
			return new RalrinexDevice[size];
		}
	};

	/**
	 * Returns a new map of device facts: build fields, ANDROID_ID, connection and cellular network
	 * type, SIM details, locale, screen size and density, the root check, the Wi-Fi IP and several
	 * system settings as raw strings that may be null. All of it runs inside one try, so any
	 * exception stops collection and returns the keys gathered so far; a null TelephonyManager,
	 * for example, ends it at carrier, right after connection_type.
	 */
	public static HashMap<String, Object> getMetadata(Context ctx) {

		HashMap<String, Object> metaValues = new HashMap<String, Object>();
		final TelephonyManager telephonyManager = (TelephonyManager) 
				  ctx.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			metaValues.put("osVersion", System.getProperty("os.version"));
			metaValues.put("versionRelease", android.os.Build.VERSION.RELEASE);
			metaValues.put("device", android.os.Build.DEVICE);
			metaValues.put("device_id", Secure.getString(ctx.getContentResolver(),
					Secure.ANDROID_ID)); 
			metaValues.put("model",android.os.Build.MODEL);
			metaValues.put("product",android.os.Build.PRODUCT);
			metaValues.put("brand",android.os.Build.BRAND);
			String connType = getConnectionType(ctx);
			metaValues.put("connection_type", connType);
			metaValues.put("carrier", telephonyManager.getSimOperatorName());
	        String networkType = "unknown";
	        // Only the listed radio types get a name; any other value, including
	        // NETWORK_TYPE_UNKNOWN, leaves "unknown".
	        switch (telephonyManager.getNetworkType()) {
	            case TelephonyManager.NETWORK_TYPE_1xRTT:
	                networkType = "1xrtt";
	                break;
	            case TelephonyManager.NETWORK_TYPE_CDMA:
	                networkType = "cdma";
	                break;
	            case TelephonyManager.NETWORK_TYPE_EDGE:
	                networkType = "edge";
	                break;
	            case TelephonyManager.NETWORK_TYPE_EHRPD:
	                networkType = "ehrpd";
	                break;
	            case TelephonyManager.NETWORK_TYPE_EVDO_0:
	                networkType = "evdo_0";
	                break;
	            case TelephonyManager.NETWORK_TYPE_EVDO_A:
	                networkType = "evdo_a";
	                break;
	            case TelephonyManager.NETWORK_TYPE_EVDO_B:
	                networkType = "evdo_b";
	                break;
	            case TelephonyManager.NETWORK_TYPE_GPRS:
	                networkType = "gprs";
	                break;
	            case TelephonyManager.NETWORK_TYPE_HSDPA:
	                networkType = "hsdpa";
	                break;
	            case TelephonyManager.NETWORK_TYPE_HSUPA:
	                networkType = "hsupa";
	                break;
	            case TelephonyManager.NETWORK_TYPE_HSPAP:
	                networkType = "hspap";
	                break;
	            case TelephonyManager.NETWORK_TYPE_IDEN:
	                networkType = "iden";
	                break;
	            case TelephonyManager.NETWORK_TYPE_LTE:
	                networkType = "lte";
	                break;
	            case TelephonyManager.NETWORK_TYPE_UMTS:
	                networkType = "umts";
	                break;
	        }
			metaValues.put("network_type", networkType);
			metaValues.put("sim_country_iso", telephonyManager.getSimCountryIso());

			String mcc_mnc = telephonyManager.getSimOperator();
			metaValues.put("mcc_mnc", mcc_mnc);
			metaValues.put("display", android.os.Build.DISPLAY);
			metaValues.put("cpuAbi", android.os.Build.CPU_ABI);
			metaValues.put("cpuAbi2", android.os.Build.CPU_ABI2);
			metaValues.put("hardware", android.os.Build.HARDWARE);
			metaValues.put("id", android.os.Build.ID);
			metaValues.put("manufacturer", android.os.Build.MANUFACTURER);
			metaValues.put("user", android.os.Build.USER);
			metaValues.put("host", android.os.Build.HOST);
			metaValues.put("locale", Locale.getDefault().toString());
			metaValues.put("screen_width", ctx.getResources().getDisplayMetrics().widthPixels);
			metaValues.put("screen_height", ctx.getResources().getDisplayMetrics().heightPixels);
			metaValues.put("screen_dpi_density", ctx.getResources().getDisplayMetrics().densityDpi);
			// Runs up to three root checks, the last of which starts a process and reads its
			// output, so this line can block on that process.
			metaValues.put("rooted", isDeviceRooted());
			metaValues.put("accessibility_enabled", Settings.
					Secure.getString(ctx.getContentResolver(), 
					Settings.Secure.ACCESSIBILITY_ENABLED));
			metaValues.put("allow_mock_location", Settings.
					Secure.getString(ctx.getContentResolver(), 
					Settings.Secure.ALLOW_MOCK_LOCATION));
			String ip = wifiIpAddress(ctx);
			metaValues.put("ip", ip);

            int currentApi = android.os.Build.VERSION.SDK_INT; 

            // Settings.Global only exists from API 17 on
            if(currentApi >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
				metaValues.put("adb_enabled", Settings.Global.getString(ctx.getContentResolver(), Settings.Global.ADB_ENABLED));
				metaValues.put("airplane_mode", Settings.Global.getString(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));
				metaValues.put("auto_time", Settings.Global.getString(ctx.getContentResolver(), Settings.Global.AUTO_TIME));
				metaValues.put("bluetooth_on", Settings.Global.getString(ctx.getContentResolver(), Settings.Global.BLUETOOTH_ON));
				metaValues.put("data_roaming", Settings.Global.getString(ctx.getContentResolver(), Settings.Global.DATA_ROAMING));
				metaValues.put("development_settings_enabled", Settings.Global.getString(ctx.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));
				metaValues.put("http_proxy", Settings.Global.getString(ctx.getContentResolver(), Settings.Global.HTTP_PROXY)); 
				metaValues.put("non_market_apps", Settings.Global.getString(ctx.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS));
				metaValues.put("usb_mass_storage_enabled", Settings.Global.getString(ctx.getContentResolver(), Settings.Global.USB_MASS_STORAGE_ENABLED));
				metaValues.put("wifi_on", Settings.Global.getString(ctx.getContentResolver(), Settings.Global.WIFI_ON));
            }
            else
            {
				// Before API 17 the same ten keys are read from the older Secure and System
				// tables, so the key set of this block matches on every API level.
				metaValues.put("adb_enabled", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ADB_ENABLED));
				metaValues.put("airplane_mode", Settings.System.getString(ctx.getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
				metaValues.put("auto_time", Settings.System.getString(ctx.getContentResolver(), Settings.System.AUTO_TIME));
				metaValues.put("bluetooth_on", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.BLUETOOTH_ON));
				metaValues.put("data_roaming", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.DATA_ROAMING));
				metaValues.put("development_settings_enabled", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED));
				metaValues.put("http_proxy", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.HTTP_PROXY)); 
				metaValues.put("non_market_apps", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS));
				metaValues.put("usb_mass_storage_enabled", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.USB_MASS_STORAGE_ENABLED));
				metaValues.put("wifi_on", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.WIFI_ON));
            }

		} catch (Exception e) {
			e.printStackTrace();
		}

		return metaValues;
	}

	/**
	 * SecurityException, as thrown when network-state access is not granted, maps to
	 * "unauthorized". Connection types not listed, or no active network, map to "other".
	 */
	private static String getConnectionType(Context ctx){
		String connection;
		try{
			ConnectivityManager connectivityManager 
			= (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

			int type = activeNetInfo != null ? activeNetInfo.getType() : -1;
			switch (type) {
			case ConnectivityManager.TYPE_MOBILE:
				connection = "mobile";
				break;
			case ConnectivityManager.TYPE_WIFI:
				connection = "wifi";
				break;
			case ConnectivityManager.TYPE_BLUETOOTH:
				connection = "bluetooth";
				break;
			case ConnectivityManager.TYPE_ETHERNET:
				connection = "ethernet";
				break;
			case ConnectivityManager.TYPE_WIMAX:
				connection = "wimax";
				break;
			default:
				connection = "other";
				break;
			}}
		catch(SecurityException e){
			connection = "unauthorized";
			e.printStackTrace();
		}

		return connection;
	}

	/**
	 * True as soon as one check passes; the || short-circuits, so the file and process checks run
	 * only when the build-tag check fails.
	 */
	private static boolean isDeviceRooted() {

		if (checkRootMethod1() || checkRootMethod2() || checkRootMethod3()) {
			return true;
		}

		return false;
	}


	/**
	 * Build.TAGS contains "test-keys" on builds signed with test keys rather than release keys.
	 */
	private static boolean checkRootMethod1() {
		String buildTags = android.os.Build.TAGS;
		if (buildTags != null && buildTags.contains("test-keys")) {
			return true;
		}
		return false;
	}

	/**
	 * Checks for a file at one fixed system path; any exception while checking counts as not
	 * found.
	 */
	private static boolean checkRootMethod2() {
		try {
			File file = new File("/system/app/Superuser.apk");
			if (file.exists()) {
				return true;
			}
		} catch (Exception e) { }
		return false;
	}

	/**
	 * True when the which command printed any line, meaning it found an su binary; a null result
	 * from a failed start, or empty output, counts as not rooted.
	 */
	private static boolean checkRootMethod3() {
		ArrayList<String> response = new ExecShell().executeCommand(ExecShell.SHELL_CMD.check_su_binary);
		if (response != null && !response.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Runs the fixed commands listed in SHELL_CMD and collects their standard output line by line.
	 */
	private static class ExecShell {

		private static String LOG_TAG = ExecShell.class.getName();

		public static enum SHELL_CMD {
			/**
			 * Given as an argument array, so exec starts /system/xbin/which directly with "su" as
			 * its argument and no shell parses the command.
			 */
			check_su_binary(new String[] { "/system/xbin/which", "su" });

			String[] command;

			SHELL_CMD(String[] command) {
				this.command = command;
			}
		}

		/**
		 * Returns null only when the process cannot be started; a read error is printed and the
		 * lines read so far are returned. Only standard output is read, and the process is
		 * destroyed once that output ends.
		 */
		public ArrayList<String> executeCommand(SHELL_CMD shellCmd) {
			String line = null;
			ArrayList<String> fullResponse = new ArrayList<String>();
			Process process = null;
			try {
				process = Runtime.getRuntime().exec(shellCmd.command);
			} catch (Exception e) {
				return null;
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			try {
				while ((line = in.readLine()) != null) {
					fullResponse.add(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			process.destroy();

			return fullResponse;
		}
	}    

	/**
	 * Formats the Wi-Fi interface address as dotted text, or returns the empty string when
	 * InetAddress rejects the bytes.
	 */
	private static String wifiIpAddress(Context context) {

		String ipString="";
        // Only UnknownHostException is caught here; any other exception, such as a
        // SecurityException, propagates and ends getMetadata's collection at the ip key.
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

            // WifiInfo reports the address in little-endian order; bring it to network order
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                ipAddress = Integer.reverseBytes(ipAddress);
            }

            byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();

            ipString = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
            Log.e("WIFIIP", "Unable to get host address.");
        }

        return ipString;
    }


}
