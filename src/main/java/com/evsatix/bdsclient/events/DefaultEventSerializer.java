/*
 * Converts event lists to and from JSON array text; deserialize reads the layout that serialize
 * writes. Both methods catch JSONException, log it and return what was built so far instead of
 * throwing.
 */
package com.evsatix.bdsclient.events;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a JSON array of objects holding appId, userId, timestamp, type and a payload with header,
 * custom_data and, for end_session events, session_duration.
 */
public class DefaultEventSerializer implements EventSerializer{

	@Override
	public String serialize(List<BDSClientEvent> events) {
		
		JSONArray rootArray = new JSONArray();
		JSONObject eventObj;
		JSONObject payloadObj;
		
		// On a JSONException the loop stops. Events before the failing one stay in the output,
		// since each object joins rootArray only after all its fields are set.
		try {
			for(BDSClientEvent e:events){
				
				eventObj = new JSONObject();
				payloadObj = new JSONObject();
				
				eventObj.put("appId", e.appId);
				eventObj.put("userId", e.userId);
				eventObj.put("timestamp", e.timestamp);
				eventObj.put("type", e.type);
				
				payloadObj.put("header", e.header);
				
				if("end_session".equals(e.type)){
					payloadObj.put("session_duration", e.sessionDuration);
				}
				
				// Null custom data is written as an empty object, so after a round trip through
				// deserialize the event holds an empty JSONObject rather than null.
				if(e.customData!=null){
					payloadObj.put("custom_data", e.customData);
				}else{
					payloadObj.put("custom_data", new JSONObject());
				}
				
				eventObj.put("payload", payloadObj);
						
				rootArray.put(eventObj);
			}
			
		} catch (JSONException e1) {
		
			android.util.Log.e("Default Event Serializer - Serialize", e1.getMessage());
		}
		return rootArray.toString();
	}

	@Override
	public List<BDSClientEvent> deserialize(String strData) {
		
		List<BDSClientEvent> events = new ArrayList<BDSClientEvent>();
		// A parse error in the text or in any element ends the loop, and the list keeps the events
		// built before it. Text that is not a JSON array gives an empty list.
		try {
			JSONArray rootArray = new JSONArray(strData);
								
			for(int i=0;i<rootArray.length();i++){
								
				events.add(buildEvent(rootArray.getJSONObject(i)));
				
			}
		} catch (JSONException e) {
			android.util.Log.e("Default Event Serializer - Deserialize", e.getMessage());
		}
		
		return events;
	}


	private BDSClientEvent buildEvent(JSONObject jsonEvent) throws JSONException {

		BDSClientEvent event 	= new BDSClientEvent();
		event.appId				= jsonEvent.getString("appId");
		event.userId			= jsonEvent.getString("userId");
		event.type				= jsonEvent.getString("type");
		event.timestamp			= jsonEvent.getLong("timestamp");
		
		JSONObject payload	= jsonEvent.getJSONObject("payload");
		event.header			= payload.getJSONObject("header");
		
		// Without these optional keys, sessionDuration and customData keep the values of a fresh
		// BDSClientEvent. The header key is required, and its absence throws.
		if(payload.has("session_duration")){
			event.sessionDuration	= payload.getLong("session_duration");
		}
		
		if(payload.has("custom_data")){
			event.customData	= payload.getJSONObject("custom_data");
		}
		
		return event;
		
		
	}



}
