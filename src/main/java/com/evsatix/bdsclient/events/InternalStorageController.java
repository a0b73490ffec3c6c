/*
 * Persists pending events in one private file named after the app package. It uses the
 * controller's EventSerializer both to write and to read back, so the two must agree on format.
 * Reading, writing and deleting each act on the whole file at once.
 */
package com.evsatix.bdsclient.events;

import android.content.Context;

import com.evsatix.bdsclient.connection.StreamConverter;
import com.evsatix.bdsclient.controller.BDSClientController;
import com.evsatix.mementoclient.Logger;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class InternalStorageController {

	private Context ctx;
	private String filename;
	private BDSClientController controller;
	
	public InternalStorageController(BDSClientController controller) {

		this.ctx = controller.getContext();
		this.controller = controller;
		this.filename = ctx.getPackageName() + ".bds.data";
	}

	public List<BDSClientEvent> readStoredEvents() {
		
		String strData;

		// Any failure counts as no stored events and yields an empty list, including a missing
		// file on first run or after clearEvents.
		try {
			strData = StreamConverter.convertStreamToString(ctx
					.openFileInput(filename));
			
			return(controller.getEventSerializer().deserialize(strData));
			
			
		} catch (Exception e) {
			Logger.w("No previous events stored");
			return(new ArrayList<BDSClientEvent>());
		}
		
	}


	public boolean writeEvents(List<BDSClientEvent> events) {
		
		String data = controller.getEventSerializer().serialize(events);

		Logger.i("Storing data...");
		FileOutputStream streamWriter;

		try {

				// MODE_PRIVATE replaces the file, so the list passed in must hold every event to
				// keep, not only the new ones.
				streamWriter = ctx
						.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					streamWriter.write(data.getBytes());
				} finally {
					streamWriter.close();
				}
				return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			return(false);
		}
	}
	
	public void clearEvents(){
		ctx.deleteFile(filename);
	}
}
