/*
 * Holds one queued HTTP request (method, endpoint, string body, header map) so it can be sent
 * inside a batch, where toJson turns it into an object with method, headers, an optional body and
 * endpoint. The two attribute constructors normalize map or name-value-pair input into the same
 * string body and header map. writeToParcel and the Parcel constructor, used by CREATOR, must read
 * and write the fields in the same order. equals and hashCode both cover all four fields.
 */
package com.ralrinex.org.batch;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.ralrinex.org.KRestClient.RequestMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A RalrinexRequest is an object used for store network requests.
 */
public class RalrinexRequest implements Parcelable{

	/* Request attributes */
	RequestMethod method;
	String endPoint;
	String body;
	HashMap<String, String> headers;
	
	/* Log */
	private static String TAG = "RalrinexRequest";
	
	/**
	 * Constructors
	 */
	public RalrinexRequest(){
		// Body and headers stay null here until set.
		method = RequestMethod.POST;
		endPoint = "";
		
	}
	
	public RalrinexRequest(Parcel in){
		// Reads in the exact order writeToParcel writes: method, endpoint, body, then a Bundle. A
		// body that was null on write comes back as "", so the copy is not equal to the original.
		method = (RequestMethod) in.readSerializable();
		endPoint = in.readString();
		body = in.readString();
		Bundle bundle = in.readBundle(Bundle.class.getClassLoader());
		// writeToParcel always stores a map under "map", an empty one when headers were null.
		headers = (HashMap<String, String>) bundle.get("map");
	}
	
	/**
	 * Constructor with attributes
	 * @param method the method type of request
	 * @param endPoint the endPoint for the request
	 * @param headers the headers for the request
	 * @param body the body for the request
	 */
	public RalrinexRequest(RequestMethod method,String endPoint,HashMap<String, String> headers, Map<String,Object> body){
		this.method = method;
		this.endPoint = endPoint;
		// Changes the caller's map, since the same instance is kept. Headers must not be null.
		headers.remove("Accept-Encoding");
		this.headers = headers;
		// A null or empty body leaves body null; otherwise the Map.toString text, such as {a=1},
		// is kept and later handed to JSONObject by toJson.
		if (body!=null && !body.isEmpty())
			this.body = body.toString();
		
	}
	
	/**
	 * Constructor with attributes
	 * @param method the method type of request
	 * @param endPoint the endPoint for the request
	 * @param headers the headers for the request
	 * @param body the body for the request
	 */
	public RalrinexRequest(RequestMethod method,String endPoint,ArrayList<NameValuePair> headers,ArrayList<NameValuePair> body){
		this.method = method;
		this.endPoint = endPoint;
		// Removes only a pair equal in both name and value, so Accept-Encoding with any value
		// other than gzip stays. The caller's list is changed too.
		headers.remove(new BasicNameValuePair("Accept-Encoding", "gzip"));
		HashMap<String, String> headerMap = new HashMap<String, String>();
		for (int i =0 ; i< headers.size();i++){
			// With duplicate header names, the later pair wins.
			headerMap.put(headers.get(i).getName(), headers.get(i).getValue());
		}
		this.headers = headerMap;
		// Only the first pair's value becomes the body; its name and every later pair are dropped.
		if (body!=null && !body.isEmpty())
			this.body = body.get(0).getValue();
		
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((body == null) ? 0 : body.hashCode());
		result = prime * result
				+ ((endPoint == null) ? 0 : endPoint.hashCode());
		result = prime * result + ((headers == null) ? 0 : headers.hashCode());
		result = prime * result + ((method == null) ? 0 : method.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RalrinexRequest other = (RalrinexRequest) obj;
		if (body == null) {
			if (other.body != null)
				return false;
		} else if (!body.equals(other.body))
			return false;
		if (endPoint == null) {
			if (other.endPoint != null)
				return false;
		} else if (!endPoint.equals(other.endPoint))
			return false;
		if (headers == null) {
			if (other.headers != null)
				return false;
		} else if (!headers.equals(other.headers))
			return false;
		if (method != other.method)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "RalrinexRequest ["
				+ (method != null ? "method=" + method + ", " : "")
				+ (endPoint != null ? "endPoint=" + endPoint + ", " : "")
				+ (body != null ? "body=" + body + ", " : "")
				+ (headers != null ? "headers=" + headers : "") + "]";
	}

	public RequestMethod getMethod() {
		return method;
	}

	public void setMethod(RequestMethod method) {
		this.method = method;
	}

	public String getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	public String getBody() {
		return body;
	}

	public void setBody(HashMap<String,Object> body) {
		this.body = body.toString();
	}

	public void setBody(String body) {
		this.body = body;
	}
	
	public HashMap<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}
	
	
	/**
	 * Transform a RalrinexRequest into a JSON Object
	 * @return a JSONObject
	 */
	public JSONObject toJson(){
				
		Map <String,Object > data = new HashMap<String,Object>();
		
		// method must be non-null here.
		data.put("method", method.name());
		
		Gson gson = new Gson();
		String jsonFixed = gson.toJson(data);
		JSONObject jsData = null;
		try {
			jsData = new JSONObject(jsonFixed);
			
			/* Headers */
			JSONObject headersObject = new JSONObject(headers);
			jsData.put("headers",headersObject);
			
			/* Check if it is a query's array */
			if (body!=null && !body.isEmpty() && body.charAt(0) == '['){
				JSONArray bodyArray = new JSONArray(body);
				jsData.put("body",bodyArray);
			}else if(body!=null && !body.equals("")){
				JSONObject bodyObject = new JSONObject(body);
				jsData.put("body",bodyObject);
			}
			jsData.put("endpoint",endPoint);
			
			
		} catch (JSONException e) {
			// On a JSONException the object built so far is still returned; for example, a body
			// that fails to parse leaves out both "body" and "endpoint".
			e.printStackTrace();
		}
		
		return jsData;
	
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(method);
		dest.writeString(endPoint);
		// A null body is written as "", so the matching readString in the Parcel constructor
		// always has a value.
		if (body!=null)
			dest.writeString(body);
		else
			dest.writeString("");
		Bundle bundle = new Bundle();
		if (headers!=null)
			bundle.putSerializable("map", headers);
		else
			bundle.putSerializable("map", new HashMap<String, String>());
		dest.writeBundle(bundle);		
	}
	
    public static final Parcelable.Creator<RalrinexRequest> CREATOR
    	= new Parcelable.Creator<RalrinexRequest>() {
	    	public RalrinexRequest createFromParcel(Parcel in) {
	    		return new RalrinexRequest(in);
	    	}
	    	public RalrinexRequest[] newArray(int size) {
	    		return new RalrinexRequest[size];
	    	}
    };

}
