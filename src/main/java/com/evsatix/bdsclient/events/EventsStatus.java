package com.evsatix.bdsclient.events;

/**
 * Steps of an event on its way to the server, told to the EventsStatusChangeListener.
 */
public enum EventsStatus {
	EVENT_ADDED_TO_BATCH,
	EVENTS_SENT,
	EVENTS_SENT_AND_SUCCESS,
	EVENTS_SENT_AND_ERROR,
	EVENT_DISCARDED
}
