/*
 * Relays each GCM intent it receives as a new broadcast limited to this app's package, picking the
 * new action from the original GCM action and copying all extras across.
 */
package com.ralrinex.org.notifications;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralrinex.org.Ralrinex;

public class GCMIntentService extends IntentService {

	private Activity mActivity;
	public static String TAG = "GCMIntentService";
	
	/**
	 * The sender id is passed to IntentService as the name of its worker thread.
	 */
	public GCMIntentService(String senderId, Activity activity) {
		super(senderId);
		Log.d(TAG,senderId);
		mActivity = activity;
	}

	public GCMIntentService(String senderId) {
		super(senderId);
		Log.d(TAG,senderId);
	}

	/**
	 * Android creates services through the no-argument constructor, so this one takes the sender
	 * id that registration saved with Ralrinex.setSenderId.
	 */
	public GCMIntentService() {
		super(Ralrinex.getSenderId());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String action = intent.getAction();

		// Re-broadcast the GCM intent under an action scoped to the package
		Intent i = null;
		// REGISTRATION, RECEIVE and UNREGISTERED each map to their own suffix; any other action,
		// including a null one, is broadcast as GCMError.
		if("com.google.android.c2dm.intent.REGISTRATION".equals(action))
			i = new Intent(intent.getPackage() + ".GCMRegistered");
		else if("com.google.android.c2dm.intent.RECEIVE".equals(action))
			i = new Intent(intent.getPackage() + ".GCMMessage");
		else if("com.google.android.c2dm.intent.UNREGISTERED".equals(action))
			i = new Intent(intent.getPackage() + ".GCMUnregistered");
		else
			i = new Intent(intent.getPackage() + ".GCMError");


		// Extras are copied whole, so receivers see the GCM payload unchanged.
		i.putExtras(extras);
		i.setPackage(getPackageName());
		sendBroadcast(i);

		// Releases the wake lock held for this intent by the wakeful receiver that started the
		// service; it runs after the broadcast is sent.
		GCMReceiver.completeWakefulIntent(intent);
	}
}
