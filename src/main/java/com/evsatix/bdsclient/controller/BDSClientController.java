/*
 * Holds the client configuration as one static instance created by `init`, and wires together the
 * batch sender, event builder and serializer that the other classes read from it. It also tracks
 * the count of visible activities. That count decides when session start and end events are
 * actually produced: a start only for the first visible activity, and an end only after the app
 * has stayed in the background for `endSessionTimeout` ms. `init` must run before `getInstance` or
 * any other class uses the controller.
 */
package com.evsatix.bdsclient.controller;

import android.content.Context;
import android.os.Handler;

import com.evsatix.bdsclient.batch.BDSClientBatchOperations;
import com.evsatix.bdsclient.environments.BDSClientEnvironments;
import com.evsatix.bdsclient.events.BDSClientEvent;
import com.evsatix.bdsclient.events.BDSClientEventsOperations;
import com.evsatix.bdsclient.events.DefaultEventSerializer;
import com.evsatix.bdsclient.events.EventSerializer;
import com.evsatix.bdsclient.events.EventsStatusChangeListener;
import com.evsatix.mementoclient.DeviceInfoHelper;
import com.evsatix.mementoclient.MementoClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BDSClientController {
	private static final String VERSION = "0.5.0";
	/**
	 * Each `init` replaces this instance; it stays null until the first `init`.
	 */
	private static BDSClientController controller;

	private Context ctx;
	private BDSClientEnvironments currentEnvironment;
	private BDSClientBatchOperations batch;
	private BDSClientEventsOperations operations;
	private String appId;
	private String appPassword;
	/**
	 * Timeouts are in ms: the first two go to HttpURLConnection, and `endSessionTimeout` is the
	 * delay before the background check.
	 */
	private int readTimeout = 15000;
	private int connectionTimeout = 10000;
	private int endSessionTimeout = 15000;
	private int batchSize = 10;
	/**
	 * Passed to the batch as its time trigger in ms; 0 turns that trigger off.
	 */
	private long sendingTimeout = 0;
	/**
	 * Raised by each session start and lowered by each session end, never below 0; 0 means the app
	 * is in the background.
	 */
	private int visibleActivities;
	/**
	 * True until a session start event is produced, and set back to true once an end event is
	 * produced.
	 */
	private boolean waitingInitEvent = true;

	private boolean controlInitAndEndSessionEvents = true;
	private boolean persistentBatch = true;

	private JSONObject headerNode;
	private EventsStatusChangeListener listener;
	private EventSerializer eventSerializer;
	private Map<String, String> customHeaders;

	/**
	 * Rewritten by `init` to begin with the app package name. The batch constructor reads it, so
	 * its value at that point decides which preferences file is used.
	 */
	public static String PREFS_NAME = ".zed.bds.prefs";

	private BDSClientController() {

	}

	public static BDSClientController init(Context ctx, BDSClientEnvironments environment, String appId, String appPassword, int batchSize, long sendingTimeout) {

		controller = new BDSClientController();
		// Must come before the batch is built, since the batch constructor reads the last send
		// time from these preferences through `ctx`.
		PREFS_NAME = ctx.getPackageName()+".zed.bds.prefs";
		controller.ctx = ctx;
		controller.currentEnvironment = environment;
		controller.appId = appId;
		controller.appPassword = appPassword;
		controller.sendingTimeout = sendingTimeout;
		controller.batchSize = batchSize;
		controller.visibleActivities = 0;
		controller.headerNode = DeviceInfoHelper.getMetadata(ctx);
		controller.customHeaders = new HashMap<>();
		controller.setEventSerializer(new DefaultEventSerializer());
		// The raw `batchSize` is passed here; the batch clamps it to at least 1, but
		// `getBatchLimit` still returns the raw value.
		controller.batch = new BDSClientBatchOperations(controller, batchSize, sendingTimeout);
		controller.operations = new BDSClientEventsOperations(controller);

		return controller;
	}


	public static BDSClientController getInstance() {

		return controller;
	}


	public String getAppId() {

		return appId;
	}


	public String getAppPassword() {

		return appPassword;
	}


	public BDSClientEnvironments getCurrentEnvironment() {

		return currentEnvironment;
	}

	/**
	 * The URL comes from the environment chosen at `init`.
	 */
	public String getEndpoint() {

		return currentEnvironment.getUrl();
	}


	public int getReadTimeout() {

		return readTimeout;
	}


	public void setReadTimeout(int readTimeout) {

		this.readTimeout = readTimeout;
	}


	public int getConnectionTimeout() {

		return connectionTimeout;
	}


	public void setConnectionTimeout(int connectionTimeout) {

		this.connectionTimeout = connectionTimeout;
	}


	public int getEndSessionTimeout() {

		return endSessionTimeout;
	}

	public void setEndSessionTimeout(int endSessionTimeout) {

		// Negative delays become 0.
		this.endSessionTimeout = endSessionTimeout < 0 ? 0 : endSessionTimeout;
	}

	public String getVersion() {

		return VERSION;
	}

	public Context getContext() {

		return ctx;
	}

	public BDSClientBatchOperations getBatchOperations() {

		return batch;
	}

	public BDSClientEventsOperations getEventsOperations() {

		return operations;
	}

	private void onActivityStart() {
		++visibleActivities;
	}

	private void onActivityStop() {
		if(visibleActivities > 0)
			--visibleActivities;
	}

	private boolean isApplicationInBackground() {
		return visibleActivities <= 0;
	}

	private boolean isAppJustOpened() {
		// Exactly one visible activity means this start took the count from 0 to 1.
		return visibleActivities == 1;
	}

	public int getBatchLimit() {
		return batchSize;
	}

	public long getSendingTimeout() {
		return sendingTimeout;
	}

	public JSONObject getHeaderMetadata() {
		return headerNode;
	}

	public void setHeaderMetadata(JSONObject header) {
		this.headerNode = header;
	}

	public void setEventsStatusChangeListener(EventsStatusChangeListener listener) {
		this.listener = listener;
	}

	public EventsStatusChangeListener getEventsStatusChangeListener() {
		return this.listener;
	}

	/**
	 * With session control on, every call counts a visible activity but returns null unless it is
	 * the first one and no start event has been produced yet.
	 */
	public BDSClientEvent generateInitSessionEvent(final String userId, final long timestamp, final JSONObject customData) {

		if(getControlInitAndEndSessionEvents()) {
			onActivityStart();

			// only the first visible activity of a new session sends the init session event
			if(!isAppJustOpened() || !waitingInitEvent)
				return null;
			else
				waitingInitEvent = false;
		}

		// Reached on the first start, or on every call when session control is off.
		return operations.generateInitSessionEvent(userId, timestamp, customData);
	}

	/**
	 * With session control on, this returns null at once and decides later whether to produce the
	 * end event, so callers get no event object.
	 */
	public BDSClientEvent generateEndSessionEvent(final String userId, final long sessionDuration, final long timestamp, final JSONObject customData) {

		if(getControlInitAndEndSessionEvents()) {
			onActivityStop();

			// `new Handler()` binds to the calling thread's looper, so this must be called on a
			// thread with a Looper, such as the main thread.
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {

					// Example: activity A stops (1 to 0) and B starts within 15000 ms (0 to 1, no
					// new start event); the delayed check sees 1 visible and produces no end
					// event.
					if(isApplicationInBackground() && !waitingInitEvent) {
						waitingInitEvent = true; // next foreground I have to wait init event for send endSession

						// The returned event is discarded here.
						operations.generateEndSessionEvent(userId, sessionDuration, timestamp, customData);
					}
				}
			}, endSessionTimeout);

			return null;
		}

		// When session control is off, the end event is built immediately and returned.
		return operations.generateEndSessionEvent(userId, sessionDuration, timestamp, customData);
	}

	public BDSClientEvent generatePurchaseEvent(final String userId, final long timestamp, final JSONObject customData) {
		return operations.generatePurchaseEvent(userId, timestamp, customData);
	}

	public BDSClientEvent generateCustomEvent(final String eventType, final String userId, final long timestamp, final JSONObject customData) {
		return operations.generateCustomEvent(eventType, userId, timestamp, customData);
	}

	public BDSClientEvent generateConnectionErrorEvent(final String userId, final long timestamp, final JSONObject customData) {
		return operations.generateConnectionErrorEvent(userId, timestamp, customData);
	}

	public boolean getControlInitAndEndSessionEvents() {
		return this.controlInitAndEndSessionEvents;
	}

	public void setControlInitAndEndSessionEvents(boolean controlInitAndEndSessionEvents) {
		this.controlInitAndEndSessionEvents = controlInitAndEndSessionEvents;
	}

	public boolean isPersistentBatch() {
		return persistentBatch;
	}

	public void setPersistentBatch(boolean persistentBatch) {
		this.persistentBatch = persistentBatch;
	}

	public void setDebugMode(boolean enabled) {
		MementoClient.setDebugMode(enabled);
	}

	public boolean isDegugEnabled() {
		return MementoClient.isDegugEnabled();
	}

	public Map<String, String> getCustomHeaders(){
		// Returns the live map, and `ConnectionController` reads it on each request, so changes
		// made to it apply to later sends.
		return this.customHeaders;
	}

	public void setCustomHeaders(Map<String, String> header){
		this.customHeaders = header;
	}

	public EventSerializer getEventSerializer(){
		return eventSerializer;
	}

	/**
	 * The batch reads the serializer when it sends, so a replacement affects the next request, not
	 * ones already built.
	 */
	public void setEventSerializer(EventSerializer serializer){
		this.eventSerializer = serializer;
	}
}
