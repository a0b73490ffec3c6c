package com.ralrinex.org.code;

import android.net.Uri;

import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestClient.RequestMethod;
import com.ralrinex.org.KRestListener;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONValue;

/**
 * Result of a server-side script call, plus static helpers that run the call and parse the reply.
 * The time and forced values are kept from the reply but have no getters here.
 */
public class RalrinexCode {
	
private static final String TAG = "RalrinexCode";
	
	private String result;
	private boolean error;
	private String errorDescription;
	private int time;
	private boolean forced;
	
	/** 
	 * Construct a new Ralrinex code result with default fields.
	 */
	public RalrinexCode() {
		// Fields start as empty strings rather than null, so getResult and getErrorDescription
		// never return null on a default instance.
		super();
		
		result = "";
		error = false;
		errorDescription = "";
		time = 0;
		forced = false;
	}
	
	/** 
	 * Construct a new Ralrinex code result with the given params.
	 * @param result is the result of the request
	 * @param error an error flag field
	 * @param errorDescription the description of the error
	 * @param time the execution time of the script function
	 * @param forced the forced flag of the execution
	 */
	public RalrinexCode(String result, boolean error, String errorDescription, int time, boolean forced) {
		super();
		this.result = result;
		this.error = error;
		this.errorDescription = errorDescription;
		this.time = time;
		this.forced = forced;
	}
	
	/**
	 * Returns the result of the request.
	 * 
	 * @return the result of the request.
	 */
	public String getResult() {
		return result;
	}

	/**
	 * Set the result of the request.
	 * 
	 * @param result the result to set.
	 */
	public void setResult(String result) {
		this.result = result;
	}
	
	/**
	 * Set the error flag.
	 * 
	 * @param error the error flag to set.
	 */
	public void setError(boolean error) {
		this.error = error;
	}
	
	/**
	 * Returns whether the request has an error.
	 * 
	 * @return the error flag.
	 */
	public boolean hasError() {
		return error;
	}

	/**
	 * Set the description of the error.
	 * 
	 * @param errorDescription the error description.
	 */
	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}
	
	/**
	 * Returns the error description of the error if present.
	 * 
	 * @return the error description.
	 */
	public String getErrorDescription() {
		return errorDescription;
	}	
	
	/** 
	 * Call a script method in the server
	 * @param name the name of the function to call on server side
	 * @param parameters the parameters as a string array in the form {"param1","param2","param3",...}
	 * @param wait the wait flag if Ralrinex has to wait for the script function completion
	 */
	public static RalrinexResult<RalrinexCode> makeGetRequest(String name, String[] parameters, boolean wait) {
		// The name and each parameter go into the query string URL-encoded. For example, name "sum"
		// with parameters {" 1","2 "} and wait false gives
		// "...?name=sum&wait=false&parameters=1&parameters=2".
		String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/hosted/code/" + Ralrinex.getAppId() + "?name=" + Uri.encode(name) + "&wait=" + wait;
		
		// A null array is treated as "no parameters", so only name and wait are sent.
		if (parameters==null){
			parameters = new String[0];
		}
		
		for (int i=0;i<parameters.length;i++) {
			// Each parameter is trimmed, and the key "parameters" repeats once per value. A null
			// element throws NullPointerException here, before any request is made.
			url = url + "&parameters=" + Uri.encode(parameters[i].trim());
		}
				
		RalrinexResult<String> result = KRestClient.executeSync(RequestMethod.GET, url, null, null);
	
		// In batch mode the request has already been handed to executeSync, but the caller always
		// gets null, not a result. Callers must check for null.
		if(KRestClient.isBatchEnabled()){
			return null;
		}
		
		// A reply that is not valid JSON or lacks a field becomes an error result with codes -1
		// and 3 and the parser's message. It is never thrown.
		if (!result.hasError()) {
			Logger.i(TAG, result.getResult());
			try {
				RalrinexCode res = parseResponse(result.getResult());
				return new RalrinexResult<RalrinexCode>(false,res,null);
			} catch (JSONException e) {
				return new RalrinexResult<RalrinexCode>(true,null,new RalrinexError(-1,3,e.getMessage()));
			}
			
		} else {
			// Server and transport errors are passed to the caller unchanged.
			Logger.e(TAG, result.getErrorResult().toString());
			return new RalrinexResult<RalrinexCode>(true,null,result.getErrorResult());
		}
		
	}
	
	/** 
	 * Call a script method in the server
	 * @param name the name of the function to call on server side
	 * @param parameters the parameters as a string array in the form {"param1","param2","param3",...}
	 */
	public static RalrinexResult<RalrinexCode> makeGetRequest(String name, String[] parameters) {
		// wait defaults to false.
		return makeGetRequest(name,parameters,false);
	}
	
	/** 
	 * Asynchronous call a script method in the server
	 * @param name the name of the function to call on server side
	 * @param parameters the parameters as a string array in the form {"param1","param2","param3",...}
	 * @param wait the wait flag if Ralrinex has to wait for the script function completion
	 * @param listener the listener will invoke onComplete/onError when the request asynchronously ends
	 */
	public static void makeGetRequestAsync(String name, String[] parameters, boolean wait,final RalrinexListener<RalrinexCode> listener) {
		String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/hosted/code/" + Ralrinex.getAppId() + "?name=" + Uri.encode(name) + "&wait=" + wait;
		
		if (parameters==null){
			parameters = new String[0];
		}
		
		for (int i=0;i<parameters.length;i++) {
			url = url + "&parameters=" + Uri.encode(parameters[i].trim());
		}
		try{
			// The listener is not null-checked and must be non-null. The status in the response is
			// always 200, whatever the server returned.
			KRestClient.executeAsync(RequestMethod.GET, url, null, null, new KRestListener() {

				@Override
				public void onComplete(String response) {
					Logger.i(TAG,"makeGetRequest Complete. Response: " + response);
					try {
						RalrinexCode res = parseResponse(response);
						listener.onComplete(new RalrinexResponse<RalrinexCode>(HttpStatus.SC_OK,res));
					} catch (JSONException e) {
						listener.onError(new RalrinexError(-1,3,e.getMessage()));
					}
					
				}

				@Override
				public void onError(RalrinexError error) {
					Logger.e(TAG,"onError on makeGetRequest " + error);
					listener.onError(error);
					
				}
				
			});
		}catch(Exception e){
			// Anything thrown while starting the request is also delivered through onError, so
			// callers only ever see failures through the listener.
			listener.onError(new RalrinexError(-1,3,e.getMessage()));
		}
		  
    }
	
	/** 
	 * Asynchronous call a script method in the server
	 * @param name the name of the function to call on server side
	 * @param parameters the parameters as a string array in the form {"param1","param2","param3",...}
	 * @param listener the listener will invoke onComplete/onError when the request asynchronously ends
	 */
	public static void makeGetRequestAsync(String name, String[] parameters,final RalrinexListener<RalrinexCode> listener) {
		makeGetRequestAsync(name,parameters,false,listener);
    }
	
	/** 
	 * Call a script method in the server
	 * @param name the name of the function to call on server side
	 * @param parameters the parameters as a string array in the form {"param1","param2","param3",...}
	 * @param wait the wait flag if Ralrinex has to wait for the script function completion
	 */
	public static RalrinexResult<RalrinexCode> makePostRequest(String name, String[] parameters, boolean wait) {
		// Unlike the GET variant, nothing goes in the query string. Name, wait and parameters all
		// travel in the body.
		String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/hosted/code/" + Ralrinex.getAppId();
		
		if (parameters==null){
			parameters = new String[0];
		}
		
		Map<String,Object> parameterMap = new HashMap<String,Object>();
		parameterMap.put("name", name);
		// wait is boxed as a Boolean so the JSON holds a true/false literal, not a string.
		parameterMap.put("wait", wait);
		
		JSONArray jsonParameters = new JSONArray();
		
		for (int i=0;i<parameters.length;i++) {
			// Parameters are trimmed as in the GET variant, and their order is kept in the array.
			jsonParameters.put(parameters[i].trim());			
		}
		
		parameterMap.put("parameters", jsonParameters);
		
		// json-simple writes values of types it does not know by calling toString(). For the
		// org.json array nested in the map, that is its JSON text. For example
		// {"name":"sum","wait":false,"parameters":["1","2"]}, with key order set by the HashMap.
		String jsonFixed = JSONValue.toJSONString(parameterMap);
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The whole JSON document is sent as one form field named "json".
		params.add(new BasicNameValuePair("json", jsonFixed));
		
		RalrinexResult<String> result = KRestClient.executeSync(RequestMethod.POST, url, null, params);
	
		// As with GET, batch mode always yields null.
		if(KRestClient.isBatchEnabled()){
			return null;
		}
		
		if (!result.hasError()) {
			Logger.i(TAG, result.getResult());
			try {
				RalrinexCode res = parseResponse(result.getResult());
				return new RalrinexResult<RalrinexCode>(false,res,null);
			} catch (JSONException e) {
				return new RalrinexResult<RalrinexCode>(true,null,new RalrinexError(-1,3,e.getMessage()));
			}
			
		} else {
			Logger.e(TAG, result.getErrorResult().toString());
			return new RalrinexResult<RalrinexCode>(true,null,result.getErrorResult());
		}
		
	}
	
	/** 
	 * Call a script method in the server
	 * @param name the name of the function to call on server side
	 * @param parameters the parameters as a string array in the form {"param1","param2","param3",...}
	 */
	public static RalrinexResult<RalrinexCode> makePostRequest(String name, String[] parameters) {
		return makePostRequest(name,parameters,false);
	}
	
	/** 
	 * Asynchronous call a script method in the server
	 * @param name the name of the function to call on server side
	 * @param parameters the parameters as a string array in the form {"param1","param2","param3",...}
	 * @param wait the wait flag if Ralrinex has to wait for the script function completion
	 * @param listener the listener will invoke onComplete/onError when the request asynchronously ends
	 */
	public static void makePostRequestAsync(String name, String[] parameters,boolean wait,final RalrinexListener<RalrinexCode> listener) {
		String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/hosted/code/" + Ralrinex.getAppId();
		
		if (parameters==null){
			parameters = new String[0];
		}
		
		Map<String,Object> parameterMap = new HashMap<String,Object>();
		parameterMap.put("name", name);
		parameterMap.put("wait", wait);
		
		JSONArray jsonParameters = new JSONArray();
		
		for (int i=0;i<parameters.length;i++) {
			jsonParameters.put(parameters[i].trim());			
		}
		
		parameterMap.put("parameters", jsonParameters);
		
		String jsonFixed = JSONValue.toJSONString(parameterMap);
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", jsonFixed));
		
		
		try{
			// Same contract as makeGetRequestAsync: the listener must be non-null and success
			// always reports 200.
			KRestClient.executeAsync(RequestMethod.POST, url, null, params, new KRestListener() {

				@Override
				public void onComplete(String response) {
					Logger.i(TAG,"makePostRequest Complete. Response: " + response);
					try {
						RalrinexCode res = parseResponse(response);
						listener.onComplete(new RalrinexResponse<RalrinexCode>(HttpStatus.SC_OK,res));
					} catch (JSONException e) {
						listener.onError(new RalrinexError(-1,3,e.getMessage()));
					}
					
				}

				@Override
				public void onError(RalrinexError error) {
					Logger.e(TAG,"onError on makeGetRequest " + error);
					listener.onError(error);
					
				}
				
			});
		}catch(Exception e){
			listener.onError(new RalrinexError(-1,3,e.getMessage()));
		}
    }
	
	/** 
	 * Asynchronous call a script method in the server
	 * @param name the name of the function to call on server side
	 * @param parameters the parameters as a string array in the form {"param1","param2","param3",...}
	 * @param listener the listener will invoke onComplete/onError when the request asynchronously ends
	 */
	public static void makePostRequestAsync(String name, String[] parameters,final RalrinexListener<RalrinexCode> listener) {
		makePostRequestAsync(name,parameters,false,listener);
    }
	
	/**
	 * All five keys are required with the right types, for example
	 * {"result":"42","error":false,"error_description":"","time":12,"forced":false}. A missing or
	 * mistyped key throws JSONException, which every caller turns into a -1/3 error.
	 */
	private static RalrinexCode parseResponse(String response) throws JSONException {

		JSONObject result = new JSONObject(response);
			
		return new RalrinexCode(result.getString("result"), result.getBoolean("error"), result.getString("error_description"), result.getInt("time"), result.getBoolean("forced"));
	}
}
