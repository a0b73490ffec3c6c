/*
 * Builds an email request from a language, subject, template placeholder map, body text, template
 * type and receiver list, turns it into JSON and posts it to the emails/send endpoint, either
 * blocking or through a listener. Both send and sendAsync call toJson first, and when it returns
 * null (no template type) they report a "Wrong template type." error without posting. The object
 * can also travel through an Android Parcel: writeToParcel and the Parcel constructor must handle
 * the fields in the same order, and null fields are written as empty values.
 */
package com.ralrinex.org.emails;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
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
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send email through Ralrinex service
 * Sample input:

{"language":"en", 
 "subject":"email subject", 
 "additionalTemplateData":{"placeHolder1":"value to replace place holder","placeHolder2":"another value"}, 
 "bodyMessage":"text to show in email body", 
 "templateType":"KAWELCOME",
 "receivers":["receiver1@mail.example","receiver2@mail.example"] 
}

 */
public class RalrinexEmail implements Parcelable {
	
	private static String TAG = "RalrinexEmail";
	
	/**
	 * toJson sends the constant name in lower case, so EN is sent as "en" and PO as "po".
	 */
	public enum Language {
		ES, EN, IT, PO
	}
	
	private Language language;
	private String subject;
	private HashMap<String, String> additionalTemplateData;
	private String message;
	private String templateType;
	private ArrayList<String> receivers;

	public RalrinexEmail(String subject,String message,HashMap<String,String> additionalTemplateData,String templateType,Language language,ArrayList<String> receivers){
		this.language = language;
		this.subject = subject;
		this.additionalTemplateData = additionalTemplateData;
		this.message = message;
		this.templateType = templateType;
		this.receivers = receivers;
	}
	
	/**
	 * Only the language gets a default; every other field stays null, so toJson returns null until
	 * a template type is set.
	 */
	public RalrinexEmail(){
		language = Language.EN;
	}
	
	@SuppressWarnings("unchecked")
	public RalrinexEmail(Parcel in){
		// Reads must follow the exact order of writeToParcel: language, subject, bundle, message,
		// templateType, receivers.
		language = (Language) in.readSerializable();
		subject = in.readString();
		Bundle bundle = in.readBundle(Bundle.class.getClassLoader());
		// The bundle key "map" matches writeToParcel, which always stores a map there, empty when
		// the field was null.
		additionalTemplateData = (HashMap<String, String>) bundle.get("map");
		message = in.readString();
		templateType = in.readString();
		receivers = (ArrayList<String>) in.readSerializable();
	}

	@Override
	public int hashCode() {
		// Uses the same six fields as equals, with null adding 0, so equal objects get equal hash
		// codes.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((additionalTemplateData == null) ? 0
						: additionalTemplateData.hashCode());
		result = prime * result + ((language == null) ? 0 : language.hashCode());
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		result = prime * result
				+ ((receivers == null) ? 0 : receivers.hashCode());
		result = prime * result + ((subject == null) ? 0 : subject.hashCode());
		result = prime * result
				+ ((templateType == null) ? 0 : templateType.hashCode());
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
		RalrinexEmail other = (RalrinexEmail) obj;
		if (additionalTemplateData == null) {
			if (other.additionalTemplateData != null)
				return false;
		} else if (!additionalTemplateData.equals(other.additionalTemplateData))
			return false;
		// Enum constants are singletons, so comparing by identity is enough here.
		if (language != other.language)
			return false;
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		if (receivers == null) {
			if (other.receivers != null)
				return false;
		} else if (!receivers.equals(other.receivers))
			return false;
		if (subject == null) {
			if (other.subject != null)
				return false;
		} else if (!subject.equals(other.subject))
			return false;
		if (templateType == null) {
			if (other.templateType != null)
				return false;
		} else if (!templateType.equals(other.templateType))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Fields that are null are left out entirely, label included, rather than printed as null.
		return "RalrinexEmails ["
				+ (language != null ? "language=" + language + ", " : "")
				+ (subject != null ? "subject=" + subject + ", " : "")
				+ (additionalTemplateData != null ? "additionalTemplateData="
						+ additionalTemplateData + ", " : "")
				+ (message != null ? "message=" + message + ", " : "")
				+ (templateType != null ? "templateType=" + templateType + ", "
						: "")
				+ (receivers != null ? "receivers=" + receivers : "") + "]";
	}

	public Language getLanguage() {
		return language;
	}
	public void setLanguage(Language language) {
		this.language = language;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public HashMap<String,String> getAdditionalTemplateData() {
		return additionalTemplateData;
	}
	public void setAdditionalTemplateData(HashMap<String,String> additionalTemplateData) {
		this.additionalTemplateData = additionalTemplateData;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getTemplateType() {
		return templateType;
	}
	public void setTemplateType(String templateType) {
		this.templateType = templateType;
	}
	public ArrayList<String> getReceivers() {
		return receivers;
	}
	public void setReceivers(ArrayList<String> receivers) {
		this.receivers = receivers;
	}
	
	/**
	 * Send mail synchronously to server
	 * @return the result of the request
	 */
	public RalrinexResult<String> send(){
		// The path is environment, server version, then "emails/send".
		String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/emails/send";
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
		JSONObject map = toJson();
		ArrayList<NameValuePair> params  = null;
		// A request is only built when toJson produced an object; otherwise the template-type
		// error is returned below.
		if (map != null){
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("json", map
					.toString()));
			
		RalrinexResult<String> result = KRestClient.executeSync(RequestMethod.POST, url, headers, params);
		
		// When batching is enabled the method returns null instead of a result, so callers must
		// handle null.
		if(KRestClient.isBatchEnabled()){
			return null;
		}
		
		if(!result.hasError()){
			Logger.i(TAG, result.getResult());
			// The response body is only logged; a successful call always yields the fixed string
			// "OK".
			return new RalrinexResult<String>(false,"OK",null);
		}else{
			Logger.e(TAG, result.getErrorResult().toString());
			return new RalrinexResult<String>(true,null,result.getErrorResult());
		}
		
		}else{
			return new RalrinexResult<String>(true,null,new RalrinexError(-1, 3, "Wrong template type."));
		}
	}

	/**
	 * Send mail asynchronously to server
	 * @param listener the listener for asynchronous interaction and response of sending mail
	 */
	public void sendAsync(final RalrinexListener<String> listener){
				String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/emails/send";
				ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
				JSONObject map = toJson();
				ArrayList<NameValuePair> params  = null;
				if (map != null){
					params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("json", map
							.toString()));
				
					
					// An exception thrown by executeAsync itself, before any callback, is reported
					// through onError too.
					try{
						KRestClient.executeAsync(RequestMethod.POST, url, headers, params, new KRestListener(){

							@Override
							public void onComplete(String response) {
								// A null listener is allowed; the outcome is then neither logged
								// nor reported.
								if(listener!=null){
									Logger.i(TAG,"send email Complete. Response" + response);
									// Success is reported as HTTP 204 with "OK", whatever the
									// server's response body was.
									listener.onComplete(new RalrinexResponse<String>(HttpStatus.SC_NO_CONTENT,"OK"));
								}
							}

							@Override
							public void onError(RalrinexError error) {
								if(listener!=null){
									Logger.e(TAG,"onError on send email" + error);
									listener.onError(error);
								}
								
							}});
					}catch(Exception e){
						if(listener!=null)
							listener.onError(new RalrinexError(-1, 3, e.getMessage()));
					}
				}else{
					if(listener!=null)
						listener.onError(new RalrinexError(-1, 3, "Wrong template type."));
				}
	}
	
	public JSONObject toJson() {
		Map<String, Object> map = new HashMap<String, Object>();

		// Locale.ENGLISH keeps the result independent of the device locale, so IT always becomes
		// "it".
		map.put("language", language.name().toLowerCase(Locale.ENGLISH));
		
		// An empty subject is treated like null and the key is omitted; message and template data
		// follow the same rule.
		if (subject != null && !subject.equals(""))
			map.put("subject", subject);
		
		if (additionalTemplateData != null && !additionalTemplateData.isEmpty())
			map.put("additionalTemplateData", additionalTemplateData);
		
		if (message != null && !message.equals(""))
			map.put("bodyMessage", message);

		// The template type is the only required field; without it no JSON is produced at all.
		if (templateType != null && !templateType.equals("")){
			map.put("templateType", templateType);
		}
		else{
			return null;
		}
		
		// The map is serialized with Gson and parsed back with org.json, so the placeholder map
		// ends up as a nested JSONObject; receivers are added afterwards as a JSONArray.
		String jsonFixed = new Gson().toJson(map);
		JSONObject jsData = null;

		try {
			jsData = new JSONObject(jsonFixed);
			JSONArray receiversArray = new JSONArray(receivers);
			jsData.put("receivers", receiversArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsData;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special contents are declared.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order here defines the layout the Parcel constructor reads back.
		dest.writeSerializable(language);
		
		// A null subject is written as "", so after a round trip the field is "" rather than null;
		// toJson drops both the same way.
		if(subject != null)
			dest.writeString(subject);
		else
			dest.writeString("");
			
		Bundle bundle = new Bundle();
		
		if(additionalTemplateData != null)
			bundle.putSerializable("map", additionalTemplateData);
		else
			bundle.putSerializable("map", new HashMap<String,String>());
		
		dest.writeBundle(bundle);
		
		if(message != null)
			dest.writeString(message);
		else
			dest.writeString("");
		
		if(templateType != null)
			dest.writeString(templateType);
		else
			dest.writeString("");
		
		// A null receiver list is written as an empty list, so the unparceled object always has a
		// non-null list.
		if(receivers!=null)
			dest.writeSerializable(receivers);
		else
			dest.writeSerializable(new ArrayList<String>());
	}
	
	/**
	 * Android uses this creator to rebuild instances from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<RalrinexEmail> CREATOR = new Parcelable.Creator<RalrinexEmail>() {      
        @Override      
        public RalrinexEmail createFromParcel(Parcel in) {      
            return new RalrinexEmail(in);
        }      
        @Override      
        public RalrinexEmail[] newArray(int size) {
            return new RalrinexEmail[size];      
        }      
    };
    
}
