/*
 * Converts lists of BDSClientEvent to a JSON array string and back for the EventSerializer
 * interface. serialize puts userId, timestamp and type at the top of each element and nests
 * header, custom_data and, for end_session events only, session_duration inside a "custom" object.
 * deserialize reads that same layout back through buildEvent. Both methods catch JSONException and
 * log it instead of throwing, so a failure partway through returns only the events handled before
 * it.
 */
package com.ralrinex.org.events;

import android.util.Log;

import com.ralrinex.org.Ralrinex;
import com.evsatix.bdsclient.events.BDSClientEvent;
import com.evsatix.bdsclient.events.EventSerializer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RalrinexEventSerializer implements EventSerializer {

	@Override
	public String serialize(List<BDSClientEvent> events) {

		JSONArray eventList = new JSONArray();

		try {

			for (BDSClientEvent e : events) {

				JSONObject data = new JSONObject();
				JSONObject custom = new JSONObject();

				data.put("userId", e.getUserId());
				data.put("timestamp", e.getTimestamp());
				data.put("type", e.getType());
				custom.put("header", e.getHeader());
				// Only end_session events carry a duration, which is why buildEvent treats the key
				// as optional.
				if("end_session".equals(e.getType()))
					custom.put("session_duration", e.getSessionDuration());

				// A null custom data is written as an empty object, so the key is always present.
				// On the way back, buildEvent then sets an empty JSONObject rather than null.
				if(e.getCustomData() != null)
					custom.put("custom_data", e.getCustomData());
				else
					custom.put("custom_data", new JSONObject());

				data.put("custom", custom);

				eventList.put(data);
			}

		} catch (JSONException e) {
			// An event is added to eventList only after all its puts succeed, so the returned
			// string holds every event before the failing one.
			Log.e("Ralrinex Event Serializer - Serialize", e.getMessage());
		}

		return eventList.toString();
	}

	@Override
	public List<BDSClientEvent> deserialize(String eventData) {

		List<BDSClientEvent> eventsFromString = new ArrayList<BDSClientEvent>();

		try {

			JSONArray eventsJson = new JSONArray(eventData);

			for(int i=0; i<eventsJson.length(); i++) {

				JSONObject eventObject = eventsJson.getJSONObject(i);
				BDSClientEvent bdsClientEvent = buildEvent(eventObject);

				eventsFromString.add(bdsClientEvent);
			}

		} catch (JSONException e) {
			Log.e("Ralrinex Event Serializer - Deserialize", e.getMessage());
		}

		return eventsFromString;
	}

	private BDSClientEvent buildEvent(JSONObject eventObject) throws JSONException {

		BDSClientEvent event = new BDSClientEvent();

		// The app id is not part of the serialized form; it is filled from Ralrinex.getAppId() at
		// read time.
		event.setAppId(Ralrinex.getAppId());
		event.setUserId(eventObject.getString("userId"));
		event.setType(eventObject.getString("type"));
		event.setTimestamp(eventObject.getLong("timestamp"));

		JSONObject custom = eventObject.getJSONObject("custom");
		// The header is required: a missing custom or header throws, which ends the loop in
		// deserialize and keeps only the earlier events.
		JSONObject header = custom.getJSONObject("header");
		event.setHeader(header);

		// The writer emits "session_duration" only for end_session events, so this key is optional
		// and is read only when present.
		if(custom.has("session_duration"))
			event.setSessionDuration(custom.getLong("session_duration"));

		if(custom.has("custom_data"))
			event.setCustomData(custom.getJSONObject("custom_data"));

		return event;
	}
}
