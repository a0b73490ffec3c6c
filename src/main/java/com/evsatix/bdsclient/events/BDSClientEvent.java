/*
 * Plain mutable holder for one event: app and user ids, type, timestamp, JSON header and custom
 * data, and a session duration. Serializers fill and read it only through these fields and
 * accessors, and nothing here checks or copies the values.
 */
package com.evsatix.bdsclient.events;

import org.json.JSONObject;

/**
 * One event of the BDS client, as the serializers write and read it.
 */
public class BDSClientEvent {

	/**
	 * Package-private with a setter but no getter, so only code in this package reads appId.
	 */
	String appId;
	String userId;
	String type;
	long timestamp;
	JSONObject header;
	JSONObject customData;
	long sessionDuration;

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public JSONObject getHeader() {
		return header;
	}

	public void setHeader(JSONObject header) {
		this.header = header;
	}

	public JSONObject getCustomData() {
		return customData;
	}

	public void setCustomData(JSONObject customData) {
		this.customData = customData;
	}

	public long getSessionDuration() {
		return sessionDuration;
	}

	public void setSessionDuration(long sessionDuration) {
		this.sessionDuration = sessionDuration;
	}
}
