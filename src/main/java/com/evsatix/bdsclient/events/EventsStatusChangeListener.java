package com.evsatix.bdsclient.events;

/**
 * Told of each step of the events: the event concerned, or null when the step is for a whole
 * send, and the server's message when there is one.
 */
public interface EventsStatusChangeListener {

	public void onEventStatusChanged(EventsStatus status, BDSClientEvent event, String message);
}
