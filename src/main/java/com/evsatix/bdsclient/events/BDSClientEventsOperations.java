/*
 * Turns each generate call into an event built by the factory and queues it in the controller's
 * batch before handing it back. Every public method forwards its arguments unchanged to the
 * matching factory method and then to addToBatch, so no input is checked or defaulted here.
 */
package com.evsatix.bdsclient.events;

import com.evsatix.bdsclient.controller.BDSClientController;

import org.json.JSONObject;

/**
 * Builds each event with the factory and queues it in the controller's batch.
 */
public class BDSClientEventsOperations {

	private BDSClientController controller;
	private BDSClientEventsFactory factory;

	public BDSClientEventsOperations(BDSClientController controller) {
		this.controller = controller;
		// The factory gets the same controller this class queues into, and is built once per
		// instance.
		this.factory = new BDSClientEventsFactoryImpl(controller);
	}

	public BDSClientEvent generateInitSessionEvent(String userId, long timestamp, JSONObject customData) {
		return addToBatch(factory.createInitSessionEvent(userId, timestamp, customData));
	}

	public BDSClientEvent generateEndSessionEvent(String userId, long sessionDuration, long timestamp, JSONObject customData) {
		return addToBatch(factory.createEndSessionEvent(userId, sessionDuration, timestamp, customData));
	}

	public BDSClientEvent generatePurchaseEvent(String userId, long timestamp, JSONObject customData) {
		return addToBatch(factory.createPurchaseEvent(userId, timestamp, customData));
	}

	public BDSClientEvent generateCustomEvent(String eventType, String userId, long timestamp, JSONObject customData) {
		return addToBatch(factory.createCustomEvent(eventType, userId, timestamp, customData));
	}

	public BDSClientEvent generateConnectionErrorEvent(String userId, long timestamp, JSONObject customData) {
		return addToBatch(factory.createConnectionErrorEvent(userId, timestamp, customData));
	}

	/**
	 * The object returned is the same reference that was queued, so the caller holds the batched
	 * event itself.
	 */
	private BDSClientEvent addToBatch(BDSClientEvent event) {
		controller.getBatchOperations().addEvent(event);
		return event;
	}
}
