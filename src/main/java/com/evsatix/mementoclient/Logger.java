package com.evsatix.mementoclient;

import android.util.Log;

/**
 * Logs of the events clients, written only while debug mode is on.
 */
public class Logger {

	private static final String TAG = "MementoClient";

	public static void d(String message) {
		if (MementoClient.isDegugEnabled()) Log.d(TAG, message);
	}

	public static void i(String message) {
		if (MementoClient.isDegugEnabled()) Log.i(TAG, message);
	}

	public static void w(String message) {
		if (MementoClient.isDegugEnabled()) Log.w(TAG, message);
	}
}
