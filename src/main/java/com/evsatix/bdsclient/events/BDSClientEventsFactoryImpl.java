/*
 * Builds BDSClientEvent objects: each create method sets the event type, then buildCommonFields
 * fills in appId and header from the controller, a user id, a timestamp and the custom data.
 * Shared preferences under BDSClientController.PREFS_NAME keep state between calls. They hold a
 * generated user id, reused whenever the caller passes none. They also hold the wall-clock time of
 * the last init-session event, which an end-session event reads to derive its duration when none
 * is given. An init-session event should therefore be created before its matching end-session
 * event.
 */
package com.evsatix.bdsclient.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.evsatix.bdsclient.controller.BDSClientController;

import org.json.JSONObject;

public class BDSClientEventsFactoryImpl implements BDSClientEventsFactory{

	private static final String PREFS_USER_ID		= "com.evsatix.bds.prefs.userid";
	private static final String PREFS_INIT_TIMESTAMP		= "com.evsatix.bds.prefs.timestamp";
	
	
	BDSClientController controller;
	
	public BDSClientEventsFactoryImpl(BDSClientController controller){
		this.controller = controller;
	}

	
	@Override
	public BDSClientEvent createInitSessionEvent(String userId, long customTimestamp, JSONObject customData){
		
		BDSClientEvent event = new BDSClientEvent();
		event.type = "init_session";
		// Records the current time, not customTimestamp, so a later derived duration counts from
		// when this call ran even if the event carries a custom timestamp.
		storeInitialTimestamp();
		return buildCommonFields(event, userId, customTimestamp, customData);
		
	}
	
	@Override
	public BDSClientEvent createEndSessionEvent(String userId, long sessionDuration, long customTimestamp, JSONObject customData){
		
		BDSClientEvent event = new BDSClientEvent();
		event.type = "end_session";
		
		// Example: with a stored start time of 5,000 and an end at 65,000, passing sessionDuration
		// 0 gives 60,000. If no init event was ever stored, the read defaults to 0 and the
		// duration equals the current epoch time in milliseconds.
		if(sessionDuration>0){
			event.sessionDuration = sessionDuration;
		}else{
			event.sessionDuration = System.currentTimeMillis() - getInitialTimestamp();
		}

		return buildCommonFields(event, userId, customTimestamp, customData);
		
	}
	@Override
	public BDSClientEvent createPurchaseEvent(String userId, long customTimestamp, JSONObject customData) {

		BDSClientEvent event = new BDSClientEvent();
		event.type = "purchase";
		
		return buildCommonFields(event, userId, customTimestamp, customData);
		
	}

	@Override
	public BDSClientEvent createConnectionErrorEvent(String userId, long customTimestamp, JSONObject customData) {

		BDSClientEvent event = new BDSClientEvent();
		event.type = "connection_error";
		
		return buildCommonFields(event, userId, customTimestamp, customData);
		
	}
	
	@Override
	public BDSClientEvent createCustomEvent(String eventType, String userId,
			long customTimestamp, JSONObject customData) {

		BDSClientEvent event = new BDSClientEvent();
		event.type = eventType;
		
		return buildCommonFields(event, userId, customTimestamp, customData);
		
	}
	
	private BDSClientEvent buildCommonFields(BDSClientEvent event, String userId,
			long customTimestamp, JSONObject customData) {
		
		event.appId = controller.getAppId();
		
		// A null, empty or whitespace-only id falls back to the persisted generated id, so
		// anonymous events from one install share a user id.
		if(userId!=null && !userId.trim().equals("")){
			event.userId = userId;
		}else{
			event.userId = generateId();
		}
		
		// A zero or negative custom timestamp means the current time.
		event.timestamp = customTimestamp>0?customTimestamp:System.currentTimeMillis();
		
		event.header = controller.getHeaderMetadata();
		
		event.customData = customData;
		
		return event;
	}
	
	/**
	 * Returns the stored id if present. Otherwise it hashes the ANDROID_ID string joined with the
	 * current millis, takes the absolute hash as a decimal string, and commits it synchronously so
	 * later calls read it back instead of hashing again.
	 */
	private String generateId(){
		SharedPreferences settings = controller.getContext().getSharedPreferences(
				BDSClientController.PREFS_NAME, Context.MODE_PRIVATE);
		String generatedId = settings.getString(PREFS_USER_ID, null);
		if(generatedId!=null){
			return generatedId;
		}
        
        String random = Settings.Secure.getString(controller.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID) + System.currentTimeMillis();
        random = Integer.toString(Math.abs(random.hashCode()));

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_USER_ID, random);
        editor.commit();
        
		return random;
		
		
	}


	private void storeInitialTimestamp() {
		SharedPreferences settings = controller.getContext().getSharedPreferences(
				BDSClientController.PREFS_NAME, Context.MODE_PRIVATE);
		 SharedPreferences.Editor editor = settings.edit();
		editor.putLong(PREFS_INIT_TIMESTAMP, System.currentTimeMillis());
        editor.commit();
		
	}
	
	
	private long getInitialTimestamp() {
		SharedPreferences settings = controller.getContext().getSharedPreferences(
				BDSClientController.PREFS_NAME, Context.MODE_PRIVATE);
		
		return(settings.getLong(PREFS_INIT_TIMESTAMP, 0));
		
	}


	
	
	
}
