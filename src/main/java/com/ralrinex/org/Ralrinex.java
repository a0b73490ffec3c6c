package com.ralrinex.org;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Static configuration and request-header builder shared by every call to the API. All state lives
 * in static fields, so one value applies process-wide.
 */
public class Ralrinex {

    public final static String OK                               = "OK";

    public static enum KEnvironment {
        DEV, PRE, PRO;
    }
    private static String SERVER_VERSION                        = "v1";
    private static int CONNECTION_TIMEOUT                       = 10000;

    /**
     * Null until initialize has been called.
     */
    private static Context mContext;

    private final static String TAG                             = "Ralrinex";

    /**
     * These codes must match KEnvironment order plus one, because setEnvironment(KEnvironment)
     * derives them from ordinal()+1.
     */
    private final static int DEV                                       = 1;

    private final static int PRE                                       = 2;

    private final static int PRO                                       = 3;

    private static int SOCKETCONNECTION_TIMEOUT                 = 15000;

    private static long [] RETRIES_ARRAY                        = {2000,5000};

    private static String USER_ID                               = "";
    private static String SESSION_TOKEN                         = "";
    private static String APP_ID                                = "";
    private static String SENDER_ID                             = "";
    private static String APP_INTERNAL_TOKEN                    = "";

    private static boolean acceptGzip                           = true;

    /**
     * Holds either a code "1" to "3" that picks a built-in server, or a custom base URL from
     * setCustomEnvironment. The default "2" selects PRE.
     */
    private static String ENDPOINT = String.valueOf(PRE);


    public static Context getContext() {
        return mContext;
    }

    /**
     * Stores the context, the application ID and the environment
     */
    public static void initialize(Context context, String applicationId, KEnvironment env) {
        mContext = context;
        setAppId(applicationId);
        // ordinal()+1 maps DEV, PRE and PRO (ordinals 0, 1, 2) onto codes 1, 2, 3. Reordering the
        // enum changes which server is used.
        setEnvironment(env.ordinal()+1);
    }

    /**
     * Gets My Ralrinex application ID
     */
    public static String getAppId() {
        return APP_ID;
    }

    /**
     * Sets Ralrinex application ID
     */
    public static void setAppId(String appId) {
        if(appId!=null){
            APP_ID = appId;
        } else {
            APP_ID ="";
        }
    }

    /**
     * Gets the sender ID
     */
    public static String getSenderId() {
        return SENDER_ID;
    }

    /**
     * Sets the sender ID
     */
    public static void setSenderId(String senderId) {
        if(senderId!=null){
            SENDER_ID = senderId;
        } else {
            SENDER_ID ="";
        }
    }
    /**
     * Sets Ralrinex Internal Token
     */
    public static void setAppInternalToken(String appInternalToken) {
        // Unlike the other setters, null leaves the previous token in place instead of resetting
        // it to "".
        if(appInternalToken!=null){
            APP_INTERNAL_TOKEN = appInternalToken;
        }
    }

    /**
     * Gets Ralrinex Internal Token
     */
    public static String getAppInternalToken() {
        return APP_INTERNAL_TOKEN;
    }
    /**
     * Gets current Ralrinex Server API Version
     */
    public static String getServerVersion() {
        return SERVER_VERSION;
    }

    /**
     * Sets  Ralrinex Server API Version
     */
    public static void setServerAppVersion(String version) {
        if(version!=null){
            SERVER_VERSION = version;
        } else {
            // Null restores the default "v1".
            SERVER_VERSION ="v1";
        }
    }

    /**
     * Gets the global Ralrinex Timeout
     * Default value 10000
     */
    public static int getConnectionTimeout() {
        return CONNECTION_TIMEOUT;
    }

    /**
     * Gets the socket timeout of the requests to Ralrinex
     * Default value 15000
     */
    public static int getSocketTimeout() {
        return SOCKETCONNECTION_TIMEOUT;
    }
    /**
     * Sets the timeout of the requests to Ralrinex
     * Default value 10000
     */
    public static void setConnectionTimeout(int timeout) {
        // No range check is made. The value is stored as given.
        CONNECTION_TIMEOUT = timeout;
    }
    /**
     * Sets the socket timeout of the requests to Ralrinex
     * Default value 15000
     */
    public static void setSocketTimeout(int timeout) {
        SOCKETCONNECTION_TIMEOUT = timeout;
    }

    /**
     * Sets the retry intervals
     * Default value 2000 and 5000
     *
     */
    public static void setRetryIntervals (long [] retries) {
        // The array is kept by reference, so later changes by the caller show through, and
        // getRetryIntervals returns this same array.
        RETRIES_ARRAY = retries;
    }

    /**
     * Gets the retry intervals
     * Default value 2000 and 5000
     *
     */
    public static long[] getRetryIntervals (){
        return RETRIES_ARRAY;
    }
    /**
     * Gets current Ralrinex User ID
     */
    public static String getUserId() {
        return USER_ID;
    }

    /**
     * Sets Ralrinex User ID
     */
    public static void setUserId(String userId) {
        if(userId!=null){
            USER_ID = userId;
        } else {
            USER_ID ="";
        }
    }

    /**
     * Saves the current session token
     */
    public static void setUserSession(String token) {
        if(token!=null){
            SESSION_TOKEN = token;
        } else {
            SESSION_TOKEN ="";
        }
    }

    /**
     * Removes the current session token
     */
    public static void removeUserSession() {
        SESSION_TOKEN = "";
    }

    /**
     * Returns the current session token
     */
    public static String getUserSession() {
        return SESSION_TOKEN;
    }

    /**
     * Sets the Environtment to RALRINEX API
     */
    public static void setEnvironment(int env) {
        ENDPOINT = Integer.toString(env);
    }

    /**
     * Sets a custom Environtment to RALRINEX API
     */
    public static void setCustomEnvironment(String ipAddress) {
        ENDPOINT = ipAddress;
    }

    /**
     * Sets the Environtment to RALRINEX API
     */
    public static void setEnvironment(KEnvironment env) {
        setEnvironment(env.ordinal() + 1);
    }

    /**
     * Returns endpoint for RALRINEX API
     */
    public static String getEnvironment()
    {
        String urlEndpoint = ENDPOINT;
        Log.v(TAG, "Endpoint from CONFIG " + urlEndpoint);

        // A null or empty ENDPOINT can only come from setCustomEnvironment. It falls back to the
        // PRE server.
        if (null==urlEndpoint || (urlEndpoint!=null && urlEndpoint.equals(""))) {
            urlEndpoint = "https://api-pre.ralrinex.com";
        } else {
            // Longer values are custom endpoints
            if(urlEndpoint.length() > 5) {
                return urlEndpoint;
            } else {
                // Values of five characters or fewer are parsed as codes, so a short non-numeric
                // value throws NumberFormatException. A number outside 1 to 3 matches no case and
                // is returned unchanged.
                switch(Integer.parseInt(urlEndpoint)) {
                    case DEV:
                        urlEndpoint = "https://api-dev.ralrinex.com";
                        break;
                    case PRE:
                        urlEndpoint = "https://api-pre.ralrinex.com";
                        break;
                    case PRO:
                        urlEndpoint = "https://api.ralrinex.com";
                        break;
                }
            }
        }
        return urlEndpoint;
    }

    /**
     * Returns endpoint for Files Storage
     */
    public static String getFilesEnvironment()
    {
        String urlEndpoint = ENDPOINT;
        Log.v(TAG, "Endpoint from CONFIG " + urlEndpoint);

        if (null==urlEndpoint || (urlEndpoint!=null && urlEndpoint.equals(""))) {
            urlEndpoint = "https://static-pre.ralrinex.com";
        } else if(urlEndpoint.length() > 5) {
            // As in getEnvironment, longer values are custom endpoints, which serve the files too
            return urlEndpoint;
        } else {
            switch(Integer.parseInt(urlEndpoint)) {
                case DEV:
                    urlEndpoint = "http://static-dev.ralrinex.com";
                    break;
                case PRE:
                    urlEndpoint = "https://static-pre.ralrinex.com";
                    break;
                case PRO:
                    urlEndpoint = "https://static.ralrinex.com";
                    break;
            }
        }
        return urlEndpoint;
    }

    /**
     * Gets the current Environment of the Ralrinex Application
     *
     */
    public static KEnvironment getCurrentEnvironment() {
        String urlEndpoint = ENDPOINT;
        KEnvironment environment=KEnvironment.PRE;
        if (urlEndpoint!=null && !urlEndpoint.equals("") && urlEndpoint.length() <= 5) {
            // A custom endpoint, like an unknown numeric code, keeps the PRE default.
            switch(Integer.parseInt(urlEndpoint)) {
                case DEV:
                    environment=KEnvironment.DEV;
                    break;
                case PRE:
                    environment=KEnvironment.PRE;
                    break;
                case PRO:
                    environment=KEnvironment.PRO;
                    break;
            }
        }

        return environment;
    }

    /**
     * Accept Gzip compression
     */
    public static void setAcceptGzipEncoding(boolean accept) {
        acceptGzip = accept;
    }

    public static ArrayList<NameValuePair> createRestHeader(boolean includeSessionToken, boolean uploadingFile) {
        ArrayList<NameValuePair> restHeader = new ArrayList<NameValuePair>();
        if (!uploadingFile) {
            restHeader.add(new BasicNameValuePair("Content-Type", "application/json"));
        }
        // Sent even when empty, since setAppId turns null into "".
        restHeader.add(new BasicNameValuePair("Ralrinex-App-Id", getAppId()));

        if (acceptGzip) {
            restHeader.add(new BasicNameValuePair("Accept-Encoding", "gzip"));
        }
        restHeader.add(new BasicNameValuePair("Pragma", "no-cache"));
        restHeader.add(new BasicNameValuePair("Cache-Control", "no-cache, no-store, must-revalidate"));
        restHeader.add(new BasicNameValuePair("Expires", "0"));

        String token = getUserSession();
        if(includeSessionToken && Utils.isValidString(token)) {
            restHeader.add(new BasicNameValuePair("Ralrinex-Session-Token", token));
        }

        return restHeader;
    }
}
