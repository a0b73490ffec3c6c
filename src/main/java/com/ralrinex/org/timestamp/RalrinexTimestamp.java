/*
 * Holds a server time in two forms, epoch milliseconds and an ISO 8601 string, and fetches it from
 * the server's currentTime endpoint. Both getCurrentTime and getCurrentTimeAsync build the URL
 * from the Ralrinex environment and server version, send a GET with the shared REST header, and
 * pass the body to parseRestResponse on a new instance. Equality and hashing cover both fields.
 * The Parcelable members write and read the same two fields in the same order, so instances can
 * pass between Android components.
 */
package com.ralrinex.org.timestamp;

import android.os.Parcel;
import android.os.Parcelable;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the server timestamp of Ralrinex's instances
 */

public class RalrinexTimestamp implements Parcelable {

    private static String TAG  =  "RalrinexTimestamp";
    
    /**
     * Milliseconds since the Unix epoch. It stays zero until a constructor, a setter or
     * parseRestResponse sets it.
     */
    private long timeInMillisFrom1970;
    private String timeInISO8601;

    // #mark Constructors

    public RalrinexTimestamp (){
    }
    
    /**
     * Reads the long before the string, which is the order writeToParcel writes them; changing the
     * order on either side breaks the round trip.
     */
    public RalrinexTimestamp(Parcel in) {
        this.timeInMillisFrom1970 = in.readLong();
        this.timeInISO8601 = in.readString();
    }

    public RalrinexTimestamp(long time, String iso8601Time){
        this.timeInMillisFrom1970 = time;
        this.timeInISO8601 = iso8601Time;
    }
    
    //#mark Setters & Getters

    public long getTimeInMillisFrom1970() {
        return timeInMillisFrom1970;
    }

    public void setTimeInMillisFrom1970(long timeInMillisFrom1970) {
        this.timeInMillisFrom1970 = timeInMillisFrom1970;
    }

    public String getTimeInISO8601() {
        return timeInISO8601;
    }

    public void setTimeInISO8601(String timeInISO8601) {
        this.timeInISO8601 = timeInISO8601;
    }
    
    @Override
    public String toString() {
        // The ISO part is dropped when it is null, which gives output such as "RalrinexTimestamp
        // [timeInMillisFrom1970=0, ]".
        return "RalrinexTimestamp [" + "timeInMillisFrom1970=" + timeInMillisFrom1970 + ", "
                + (timeInISO8601 != null ? "timeInISO8601=" + timeInISO8601 : "") + "]";
    }

    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((timeInISO8601 == null) ? 0 : timeInISO8601.hashCode());
        // XORs the high 32 bits into the low 32 before the int cast so that both halves affect the
        // hash; for 4294967297 (2^32 + 1) both halves are 1, so this term comes out 0.
        result = prime * result + (int) (timeInMillisFrom1970 ^ (timeInMillisFrom1970 >>> 32));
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
        RalrinexTimestamp other = (RalrinexTimestamp) obj;
        // Two null ISO strings count as equal, but a null against a non-null string does not.
        if (timeInISO8601 == null) {
            if (other.timeInISO8601 != null)
                return false;
        } else if (!timeInISO8601.equals(other.timeInISO8601))
            return false;
        if (timeInMillisFrom1970 != other.timeInMillisFrom1970)
            return false;
        return true;
    }
    
    //#mark Parse rest response
    
    /**
     * Parse the results of a REST response into a  RalrinexTimestamp object
     * 
     * @param restResponse
     * 
     */
    public void parseRestResponse(String restResponse){
        try {
            // A null response leaves the object unchanged, and any key missing from the JSON
            // leaves its field as it was.
            if (restResponse != null ) {
                JSONObject jsob;
                jsob = new JSONObject(restResponse);
                if(jsob.has("timeInMillisFrom1970")){
                    // The value is read as a string and parsed with Long.valueOf; a non-numeric
                    // value throws NumberFormatException, which the JSONException handler below
                    // does not catch.
                    setTimeInMillisFrom1970(Long.valueOf(jsob.getString("timeInMillisFrom1970")));
                }
                if(jsob.has("timeInISO8601")){
                    setTimeInISO8601(jsob.getString("timeInISO8601"));
                }
            }
        } catch (JSONException e) {
            // Malformed JSON is only printed, so each field keeps the value it held before, or the
            // value already set from this response.
            e.printStackTrace();
        }
    }
    
    //#mark REST operations
    
    
    /**
     * This operation do a synchronous request to retrieve the current RalrinexTimestamp from the server.
     * @return RalrinexTimestamp with the different representations of the current time.
     */
    public static RalrinexResult<RalrinexTimestamp> getCurrentTime(){
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/currentTime";
        
        ArrayList<NameValuePair> header = Ralrinex.createRestHeader(true, false);
        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.GET, url,header, null);
        
        // With batching enabled the request has already been handed to KRestClient, yet null is
        // returned instead of a result, so callers must check for null.
        if (KRestClient.isBatchEnabled()){
            return null;
        }
        
        if(!rawResponse.hasError()){
            RalrinexTimestamp instance = new  RalrinexTimestamp();
            instance.parseRestResponse(rawResponse.getResult());
            return new RalrinexResult<RalrinexTimestamp>(false, instance, null);
        }
        // On failure the result carries the raw response's error and no timestamp.
        return new RalrinexResult<RalrinexTimestamp>(true, null, rawResponse.getErrorResult());
    }
    
    /**
     * This operation do an asynchronous request to retrieve the current RalrinexTimestamp from the server.
     * @param listener Listener to retrieve Ralrinex response
     */
    public static void  getCurrentTimeAsync(final RalrinexListener<RalrinexTimestamp> listener){
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/currentTime";

        ArrayList<NameValuePair> header = Ralrinex.createRestHeader(true, false);
        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.GET, url,header, null, new KRestListener(){

                @Override
                public void onComplete(String response) {
                    Logger.i(TAG, "getCurrentTime Complete. Response: " + response );
                    RalrinexTimestamp instance = new  RalrinexTimestamp();
                    instance.parseRestResponse(response);
                    // Success is always reported with status 200 and the parsed instance, whatever
                    // status the server returned.
                    listener.onComplete(new RalrinexResponse<RalrinexTimestamp>(HttpStatus.SC_OK, instance));
                }

                @Override public void onError(RalrinexError e) {
                    Logger.e(TAG, "onError on getCurrentTime " + e );
                    listener.onError(e);}});
        }catch(Exception e){
            // Any exception thrown while starting the request goes to the listener as a
            // RalrinexError instead of escaping this method.
            listener.onError(new RalrinexError(-1, 3, e.getMessage()));
        }
    }
    
    
    //##mark Parcel
    
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {

        dest.writeLong(timeInMillisFrom1970);

        // A null ISO string is written as an empty string, so the reading constructor returns ""
        // for it rather than null.
        if(timeInISO8601 != null){
            dest.writeString(timeInISO8601);
        }else{
            dest.writeString("");
        }

    }
    
    /**
     * Android uses this creator to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<RalrinexTimestamp> CREATOR
    = new Parcelable.Creator<RalrinexTimestamp>() {
        public RalrinexTimestamp createFromParcel(Parcel in) {
            return new RalrinexTimestamp(in);
        }

        public RalrinexTimestamp[] newArray(int size) {
            return new RalrinexTimestamp[size];
        }
    };
    
    
}
