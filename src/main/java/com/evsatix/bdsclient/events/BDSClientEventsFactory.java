/*
 * Declares the operations that build BDSClientEvent objects: session start, session end with a
 * duration, purchase, connection error, and a custom event whose type string the caller supplies.
 * Each takes a user id, a timestamp and JSON custom data.
 */
package com.evsatix.bdsclient.events;

import org.json.JSONObject;

public interface BDSClientEventsFactory {

	public BDSClientEvent createInitSessionEvent(String userId, long customTimestamp,JSONObject customData);
	public BDSClientEvent createEndSessionEvent(String userId, long sessionDuration, long customTimestamp,JSONObject customData);
	public BDSClientEvent createPurchaseEvent(String userId, long customTimestamp,JSONObject customData);
	public BDSClientEvent createCustomEvent(String eventType, String userId, long customTimestamp,JSONObject customData);
	public BDSClientEvent createConnectionErrorEvent(String userId, long customTimestamp,JSONObject customData);
	
}
