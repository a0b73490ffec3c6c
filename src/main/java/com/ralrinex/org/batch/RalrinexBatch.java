package com.ralrinex.org.batch;

import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestListener;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.Logger;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * The RalrinexBatch class queues all network requests made to the Ralrinex REST API, and then it sends them all together as one RESTful request. 
 */
public class RalrinexBatch {
	
	private static String TAG = "Batch";
	

	/**
	 * Makes a synchronous batch request for all requests previously started. 
	 * @return a RalrinexResult<String> result of executing the request
	 */
    public static RalrinexResult<String> request(){
    	
    	// Queuing is switched off before the buffer is read, and nothing here switches it back on,
    	// so start() must be called again before the next batch.
    	RalrinexBatch.stop();

    	ArrayList<RalrinexRequest> requests = KRestClient.getRequestsBuffer();
    	
    	Logger.i(TAG,"Batch REQUESTS "+requests.toString());
    	
    	// An empty buffer returns an error result (codes -1, 3) without any network call.
    	if (requests.size()>0){
			String ENDPOINT = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
			String url = new StringBuilder(ENDPOINT).append("/batch").toString();
			
			ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true,false);
			
			/* create the body */
			JSONArray requestsArray = new JSONArray();
			for (int i = 0;i<requests.size();i++){
				requestsArray.put(requests.get(i).toJson());
			}
			
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			// The whole batch travels as one form parameter "json", holding a JSON array with one
			// object per queued request, in queue order.
			params.add(new BasicNameValuePair("json",requestsArray.toString()));
			
			// As in requestAsync, the buffer is cleared only after a successful response.
			RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.PUT, url, headers, params);
			if (!rawResponse.hasError()) {
				Logger.i(TAG,rawResponse.getResult());
				RalrinexBatch.reset();
				return rawResponse;
			}else{
				Logger.e(TAG,rawResponse.getErrorResult().toString());
				// On failure the caller gets a fresh result with a null payload, carrying the
				// server's error.
				return new RalrinexResult<String>(true,null,rawResponse.getErrorResult());
			}
			
    	}else{
    		return new RalrinexResult<String>(true,null,new RalrinexError(-1, 3, "Requests buffer was void"));
    	}
    }
    
    /**
     * Makes an asynchronous batch request for all requests previously started. 
     * @param listener the listener to notify when the server responds or if an error occurs
     */
    public static void requestAsync(final RalrinexListener<String> listener){
    	
    	RalrinexBatch.stop();

    	ArrayList<RalrinexRequest> requests = KRestClient.getRequestsBuffer();
    	
    	Logger.i(TAG,"Batch REQUESTS "+requests.toString());
    	
    	if (requests.size()>0){
			String ENDPOINT = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
			String url = new StringBuilder(ENDPOINT).append("/batch").toString();
			
			ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true,false);
			
			/* create the body */
			JSONArray requestsArray = new JSONArray();
			for (int i = 0;i<requests.size();i++){
				requestsArray.put(requests.get(i).toJson());
			}
			
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("json",requestsArray.toString()));
			// Exceptions thrown while starting the call are reported through the listener with
			// codes -1, 3, not rethrown.
			try{
				KRestClient.executeAsync(KRestClient.RequestMethod.PUT, url, headers, params,new KRestListener() {
					
					
					@Override
					public void onComplete(String response) {
						// The buffer is cleared only after a successful response, so on error
						// the same requests are still queued.
						RalrinexBatch.reset();
						if (listener!=null){
							Logger.i(TAG,"batch Complete. Response"+response);
							listener.onComplete(new RalrinexResponse<String>(HttpStatus.SC_OK, response));
						}
							
					}
					
					@Override
					public void onError(RalrinexError e) {
						if (listener!=null){
							Logger.e(TAG,"onError on batch "+e);
							listener.onError(e);
						}
	
					}
	
				});
			}catch(Exception e){
				if (listener!=null)
					listener.onError(new RalrinexError(-1, 3, e.getMessage()));
			}
    	}else{
    		if (listener!=null)
    			listener.onError(new RalrinexError(-1, 3, "Requests buffer was void"));
    	}
    }
    
    
    /**
     * Start queuing the Ralrinex requests.
     */
	public static void start(){
		KRestClient.startQueuingRequests();
	}
    
	/**
	 * Stop queuing the Ralrinex requests.
	 */
    public static void stop(){
    	KRestClient.stopQueuingRequests();
    }
    
    /**
     * Reset the buffer of queued requests.
     */
    public static void reset(){
    	KRestClient.resetRequestsQueue();
    }

}
