/*
 * Collects analytics events into a batch held newest-first and sends them in one asynchronous
 * request once a size, time or end-of-session trigger fires; with a batch limit of 1 each event is
 * sent on its own instead. When persistence is on, the in-memory list is reloaded from storage
 * before each add and written back afterwards. A `sending` flag stops a second batch request while
 * one is in flight. The success callback clears the sent events and records the send time in
 * SharedPreferences. The error callback leaves the list in place, so the next add retries it.
 */
package com.evsatix.bdsclient.batch;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsatix.bdsclient.connection.ConnectionController;
import com.evsatix.bdsclient.connection.ConnectionListener;
import com.evsatix.bdsclient.controller.BDSClientController;
import com.evsatix.bdsclient.events.BDSClientEvent;
import com.evsatix.bdsclient.events.EventsStatus;
import com.evsatix.bdsclient.events.EventsStatusChangeListener;
import com.evsatix.bdsclient.events.InternalStorageController;
import com.evsatix.mementoclient.Logger;

import java.util.ArrayList;
import java.util.List;

public class BDSClientBatchOperations {
	/**
	 * SharedPreferences key under which the time in ms of the last successful batch send is kept,
	 * so the timeout trigger carries over across process restarts.
	 */
	private static final String PREFS_LAST_SENDING_TS = "com.evsatix.bds.prefs.lastsending";

	private List<BDSClientEvent> events;
	private BDSClientController controller;
	private InternalStorageController storage;
	private ConnectionController connection;
	private int batchLimit;
	/**
	 * Both values are epoch ms from `System.currentTimeMillis`. A timeout of 0 turns the time
	 * trigger off, because `addEvent` checks `timeout > 0`.
	 */
	private long timeout, lastSendingTime;
	private boolean sending;

	public BDSClientBatchOperations(BDSClientController controller, int batchLimit, long timeout) {
		this.controller = controller;
		// Limits below 1 become 1, which routes every event through `sendEvent` with no batching.
		this.batchLimit = batchLimit < 1 ? 1 : batchLimit;
		this.timeout = timeout < 0 ? 0 : timeout;
		// Reads the stored time, or stores and uses "now" on first run, so the time trigger never
		// fires on the very first event.
		this.lastSendingTime = getLastSendingTime();
		this.sending = false;
		this.events = new ArrayList<BDSClientEvent>();
		this.storage = new InternalStorageController(controller);
		this.connection = new ConnectionController(controller);
	}

	public void addEvent(BDSClientEvent event) {
		if (this.batchLimit > 1) {
			// Read stored events
			if (controller.isPersistentBatch()) {
				// With persistence on, the stored list replaces the in-memory one, so storage
				// holds the authoritative batch.
				this.events = this.storage.readStoredEvents();
				Logger.w("Read events from storage");
			}

			// Inserting at index 0 keeps the newest event first and the oldest at the tail;
			// `sendEvents` trims from the tail and `clear` removes from it.
			this.events.add(0, event);
			Logger.i("EVENT ADDED TO BATCH. Batch size: " + this.events.size());

			if (controller.getEventsStatusChangeListener() != null)
				controller.getEventsStatusChangeListener().onEventStatusChanged(EventsStatus.EVENT_ADDED_TO_BATCH, event, null);

			// Example: timeout 60000 and last send 70000 ms ago gives 70000 > 60000, so the batch
			// flushes even if only 3 of 10 slots are used.
			if ((this.events.size() >= this.batchLimit ||
			(this.timeout > 0 && System.currentTimeMillis() - this.lastSendingTime > this.timeout) ||
			checkIfEndSession()) && !sending) {
				sendEvents();
			}
			// The write happens right after the request starts, not after it ends, so the stored
			// list still holds the in-flight events until `resetValues` clears them.
			if(controller.isPersistentBatch()){
				this.storage.writeEvents(this.events);
				Logger.w("Write events on storage");
			}
		}
		else {
			sendEvent(event);
		}
	}

	/**
	 * Any `end_session` event anywhere in the batch forces a flush.
	 */
	private boolean checkIfEndSession(){
		for(int i = 0; i<this.events.size(); ++i)
			if("end_session".equals(this.events.get(i).getType()))
				return true;
		return false;
	}

	/**
	 * Drops the `size` events just sent. Example: 3 sent, 2 added meanwhile, list size 5: i =
	 * |3-5| = 2, so indices 2..4 (the sent, older ones) go and the 2 newest stay.
	 */
	public void clear(int size) {
		if (size == this.events.size()) {
			this.events.clear();
			// Storage is cleared here whether or not persistence is on.
			this.storage.clearEvents();
		}
		else{
			int i = Math.abs(size-this.events.size());

			for(; i<this.events.size(); )
				this.events.remove(i);

			if(controller.isPersistentBatch())
				this.storage.writeEvents(this.events);
		}
	}

	/**
	 * Unbatched path: wraps the one event in a list for the serializer. The status callbacks carry
	 * a null event, as in the batch path.
	 */
	private void sendEvent(BDSClientEvent event) {
		ArrayList<BDSClientEvent> events = new ArrayList<>();
		final EventsStatusChangeListener eventListener = this.controller.getEventsStatusChangeListener();
		events.add(event);
		// EVENT WAITING
		if (eventListener != null)
			eventListener.onEventStatusChanged(EventsStatus.EVENTS_SENT, null, null);

		connection.executeAsync(this.controller.getEventSerializer().serialize(events), new ConnectionListener() {
			@Override
			public void onSuccess(String message) {
				// EVENT SUCCESS
				if (eventListener != null)
					eventListener.onEventStatusChanged(EventsStatus.EVENTS_SENT_AND_SUCCESS, null, message);
			}

			@Override
			public void onError(String error) {
				// EVENT ERROR
				if (eventListener != null)
					eventListener.onEventStatusChanged(EventsStatus.EVENTS_SENT_AND_ERROR, null, error);
			}
		});
	}

	private void sendEvents() {
		final EventsStatusChangeListener eventListener = this.controller.getEventsStatusChangeListener();
		// Example: limit 10 with 12 events removes indices 10 and 11, the two oldest, and reports
		// each as `EVENT_DISCARDED` before sending.
		if(this.events.size() > this.batchLimit){
			for(int i = this.batchLimit; i<this.events.size(); ){
				BDSClientEvent discardedEvent = this.events.get(i);
				this.events.remove(i);
				if (eventListener != null)
					eventListener.onEventStatusChanged(EventsStatus.EVENT_DISCARDED, discardedEvent, null);
			}
		}
		// Send events
		if (eventListener != null)
			eventListener.onEventStatusChanged(EventsStatus.EVENTS_SENT, null, null);

		sending = true;
		// The size is captured now so that `clear` later removes only these events, not ones added
		// while the request runs.
		final int sendingSize = this.events.size();
		connection.executeAsync(this.controller.getEventSerializer().serialize(events), new ConnectionListener(){
			@Override
			public void onSuccess(String message) {
				// events sent wit success
				if (eventListener != null)
					eventListener.onEventStatusChanged(EventsStatus.EVENTS_SENT_AND_SUCCESS, null, message);

				// Callbacks arrive on the main looper through `ConnectionController`'s Handler, so
				// this flag is reset on the main thread.
				sending = false;
				// Reset values
				resetValues(sendingSize);
			}

			@Override
			public void onError(String error) {
				// events sent wit error
				if (eventListener != null)
					eventListener.onEventStatusChanged(EventsStatus.EVENTS_SENT_AND_ERROR, null, error);

				// No clear and no time update on failure, so the same events are sent again by the
				// next trigger.
				sending = false;
				if(controller.isPersistentBatch())
					storage.writeEvents(events);
			}
		});
	}

	private void resetValues(int sendingSize) {
		// Cancel stored events
		this.clear(sendingSize);
		// update last sending time
		setLastSendingTime();
	}

	public int size() {
		return this.events.size();
	}

	private long getLastSendingTime(){
		long defValue = System.currentTimeMillis();

		SharedPreferences prefs = controller.getContext().getSharedPreferences(BDSClientController.PREFS_NAME, Context.MODE_PRIVATE);
		long ms = prefs.getLong(PREFS_LAST_SENDING_TS, defValue);
		// The value equals the default only when no key was stored (or by coincidence), and then
		// "now" is saved.
		if(ms == defValue)
			setLastSendingTime();
		return ms;
	}

	private void setLastSendingTime(){
		SharedPreferences prefs = controller.getContext().getSharedPreferences(BDSClientController.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		long now = System.currentTimeMillis();
		this.lastSendingTime = now;
		editor.putLong(PREFS_LAST_SENDING_TS, now);
		// `commit` writes synchronously, so the time is on disk before this method returns.
		editor.commit();
	}
}
