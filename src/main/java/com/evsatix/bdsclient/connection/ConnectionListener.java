package com.evsatix.bdsclient.connection;

/**
 * Result of a send of the ConnectionController, on the main thread.
 */
public interface ConnectionListener {

	public void onSuccess(String message);

	public void onError(String error);
}
