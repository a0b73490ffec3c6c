package com.ralrinex.org.users;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestListener;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexQuery;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.Logger;

import java.io.IOException;
import java.lang.reflect.Type;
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
 * A Ralrinex user that can be passed in a Parcel. Sync calls return their outcome directly, or null
 * in batch mode, while async calls report through the listener. Most calls address the user by
 * this object's id.
 */
public class RalrinexUser implements Parcelable {

    private static final String TAG = "User";
    private String id;
    private String fullName;
    private String avatarUrl;
    private long createdAt;
    private long updatedAt;
    private HashMap<String, Object> customValues;
    private HashMap<String, Object> metaValues;
    private RalrinexAuthData authenticators;

    /**
     * Delegates to the Parcel constructor, which reads fields in writeToParcel's order.
     */
    public static final Creator<RalrinexUser> CREATOR = new Creator<RalrinexUser>() {
        @Override
        public RalrinexUser createFromParcel(Parcel in) {
            return new RalrinexUser(in);
        }

        @Override
        public RalrinexUser[] newArray(int size) {
            return new RalrinexUser[size];
        }
    };

    /**
     * Ralrinex User Constructor with the given values.
     *
     * @param fullName     Full name of the User. This parameter is optional.
     * @param avatarUrl    Avatar URL of the User. This parameter is optional.
     * @param customValues User's custom values. This parameter is optional.
     * @param metaValues   User's meta values. This parameter is optional.
     */
    public RalrinexUser(String fullName, String avatarUrl, HashMap<String, Object> customValues, HashMap<String, Object> metaValues) {
        // Keeps the given maps by reference, so later changes to them show up in this user. They
        // may be null, and toJson skips null maps.
        this.fullName = fullName;
        this.avatarUrl = avatarUrl;
        this.authenticators = new RalrinexAuthData();
        this.customValues = customValues;
        this.metaValues = metaValues;
    }

    /**
     * Ralrinex User Constructor.
     */
    public RalrinexUser() {
        // Starts with empty maps and empty auth data, so none of them are null.
        this.authenticators = new RalrinexAuthData();
        this.customValues = new HashMap<>();
        this.metaValues = new HashMap<>();
    }

    /**
     * The read order must mirror writeToParcel exactly: id, fullName, avatarUrl, createdAt,
     * updatedAt, the custom bundle, the metadata bundle, then the auth data. Reordering either
     * side shifts every later field.
     */
    public RalrinexUser(Parcel in) {
        this.id = in.readString();
        this.fullName = in.readString();
        this.avatarUrl = in.readString();
        this.createdAt = in.readLong();
        this.updatedAt = in.readLong();
        // Each bundle carries a single "map" entry, written by writeToParcel as a Serializable
        // HashMap.
        Bundle customBundle = in.readBundle(Bundle.class.getClassLoader());
        Bundle metaBundle = in.readBundle(Bundle.class.getClassLoader());
        this.customValues = (HashMap<String, Object>) customBundle.get("map");
        this.metaValues = (HashMap<String, Object>) metaBundle.get("map");
        this.authenticators = in.readParcelable(RalrinexAuthData.class.getClassLoader());
    }

    /**
     * Get the unique identifier of the User. This identifier is generated automatically.
     *
     * @return user's id. Returns null if the object hasn't be pushed before
     */
    public String getId() {
        return id;
    }

    /**
     * Set the unique identifier of the User. This identifier is generated automatically.
     *
     * @param id User's id
     */
    public void setId(final String id) {
        this.id = id;
    }

    /**
     * Get the full name of the user. User's full name is an optional parameter.
     *
     * @return returns the full name of the user
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * Set the full name of the user. User's full name is an optional parameter.
     *
     * @param fullName Full name of the user
     */
    public void setFullName(final String fullName) {
        this.fullName = fullName;
    }

    /**
     * Get the avatar url of the user. Avatar url is an optional parameter.
     *
     * @return returns the avatar URL of the user
     */
    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * Set the avatar URL of the user. Avatar URL is an optional parameter.
     *
     * @param avatarUrl Avatar URL of the user
     */
    public void setAvatarUrl(final String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * Get the timestamp of the User's creation. This values is filled automatically
     * by the server.
     *
     * @return Timestamp of the User's creation
     */
    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Set the timestamp of the User's creation. You usually don't need to set this value
     * because is generated automatically by the server.
     *
     * @param createdAt Timestamp of the User's creation
     */
    public void setCreatedAt(final long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Get the timestamp of the User's last update. This values is filled automatically
     * by the server.
     *
     * @return Timestamp of the User's last update
     */
    public long getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Set the timestamp of the User's last update. You usually don't need to set this value
     * because is generated automatically by the server.
     *
     * @param updatedAt Timestamp of the User's last update
     */
    public void setUpdatedAt(final long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Get user's custom values.
     *
     * @return A Map containing the user's custom values.
     */
    public HashMap<String, Object> getCustomValues() {
        // The live map is returned, so changes to it affect the next toJson or replace call.
        return customValues;
    }

    /**
     * Set the user custom values.
     *
     * @param customValues User's Custom Values
     */
    public void setCustomValues(final HashMap<String, Object> customValues) {
        this.customValues = customValues;
    }

    /**
     * Get user's metadata values.
     *
     * @return A Map containing the user's metadata values.
     */
    public HashMap<String, Object> getMetaValues() {
        return metaValues;
    }

    /**
     * Set the user metadata values.
     *
     * @param metaValues User's Metadata Values
     */
    public void setMetaValues(HashMap<String, Object> metaValues) {
        this.metaValues = metaValues;
    }

    /**
     * Get user's auth data.
     *
     * @return A RalrinexAuthData Object containing the auth data of an user.
     */
    public RalrinexAuthData getAuthenticators() {
        return authenticators;
    }

    /**
     * Set authentication data of an user.
     *
     * @param authenticators RalrinexAuthData Object
     */
    public void setAuthenticators(final RalrinexAuthData authenticators) {
        this.authenticators = authenticators;
    }

    /**
     * Return this object in JSON format
     *
     * @return JsonObject with all the User data in JSON format
     */
    public JSONObject toJson() {

        Map<String, Object> map = new HashMap<>();

        // Null or empty names, URLs and maps are left out of the payload entirely. Setting a field
        // to "" therefore sends nothing for it rather than an empty value.
        if (fullName != null && !fullName.equals("")) {
            map.put("fullName", fullName);
        }
        if (avatarUrl != null && !avatarUrl.equals("")) {
            map.put("avatarUrl", avatarUrl);
        }
        if (customValues != null && !customValues.isEmpty()) {
            map.put("custom", customValues);
        }
        if (metaValues != null && !metaValues.isEmpty()) {
            map.put("metadata", metaValues);
        }

        // Gson serializes the map so that nested custom and metadata maps become nested JSON
        // objects. The result is then reparsed into a JSONObject so the auth data, which is
        // already a JSONObject, can be added on top.
        String jsonFixed = new Gson().toJson(map);
        JSONObject jsData = null;

        try {
            jsData = new JSONObject(jsonFixed);

            // Added after the Gson step because the auth data is already a JSONObject.
            jsData.put("authData", this.authenticators.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Null when building the JSON threw, because the exception is only printed.
        return jsData;
    }

    /**
     * Builds the registration body. It holds the same profile fields as toJson, but only the auth
     * node for the given type, nested under "authentication" rather than the full "authData".
     * Returns null if building the JSON throws.
     */
    public JSONObject registerParams(RalrinexAuthNode.AuthType type) {

        Map<String, Object> map = new HashMap<>();

        if (fullName != null && !fullName.equals("")) {
            map.put("fullName", fullName);
        }
        if (avatarUrl != null && !avatarUrl.equals("")) {
            map.put("avatarUrl", avatarUrl);
        }
        if (customValues != null && !customValues.isEmpty()) {
            map.put("custom", customValues);
        }
        if (metaValues != null && !metaValues.isEmpty()) {
            map.put("metadata", metaValues);
        }

        String jsonFixed = new Gson().toJson(map);
        JSONObject jsData = null;
        try {
            jsData = new JSONObject(jsonFixed);

            JSONObject auth = new JSONObject();

            // The payload key is the lower-cased enum name, e.g. EMAIL gives "email" and FACEBOOK
            // gives "facebook". INTERNAL_TOKEN is the exception: lower-casing it would give
            // "internal_token", but the request uses "internalToken".
            if(!type.equals(RalrinexAuthNode.AuthType.INTERNAL_TOKEN))
                auth.put(type.name().toLowerCase(Locale.ENGLISH), this.authenticators.get(type).toJson());
            else{
                JSONObject internalTokenData = this.authenticators.get(type).toJson();
                auth.put("internalToken", internalTokenData);
            }

            jsData.put("authentication", auth);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsData;
    }

    /**
     * This method returns the class in string format.
     */
    public String toString() {

        // Null fields and zero timestamps are left out. A zero timestamp is treated as unset.
        return "{"
                + (id == null ? "" : "id=" + this.id + ", ")
                + (fullName == null ? "" : "fullName=" + this.fullName + ", ")
                + (avatarUrl == null ? "" : "avatarUrl=" + this.avatarUrl + ", ")
                + (createdAt == 0 ? "" : "createdAt=" + this.createdAt + ", ")
                + (updatedAt == 0 ? "" : "updatedAt=" + this.updatedAt + ", ")
                + ", "
                + (customValues == null ? "" : "custom=" + this.customValues + ", ")
                + (metaValues == null ? "" : "metadata=" + this.metaValues + ", ")
                + (authenticators == null ? "" : "authentication=" + this.authenticators)
                + "}";
    }

    /**
     * This method is only for internal use.
     */
    public void parseRestResponse(String jsonString) {

        if (jsonString != null) {

            try {
                JSONObject jsob = new JSONObject(jsonString);

                if (jsob.has("id")) {
                    setId(jsob.getString("id"));
                }

                if (jsob.has("fullName")) {
                    String fullName = jsob.getString("fullName");
                    // org.json returns the text "null" for a JSON null value. That case, like an
                    // empty string, keeps the current name instead of overwriting it. A name that
                    // is literally the word null is skipped the same way.
                    if (fullName != null && !fullName.equals("") && !fullName.equals("null")) {
                        setFullName(fullName);
                    }
                }

                if (jsob.has("avatarUrl")) {
                    String avatarUrl = jsob.getString("avatarUrl");
                    if (avatarUrl != null && !avatarUrl.equals("") && !avatarUrl.equals("null")) {
                        setAvatarUrl(jsob.getString("avatarUrl"));
                    }
                }

                if (jsob.has("custom")) {

                    Type mapType = new TypeToken<HashMap<String, Object>>() {
                    }.getType();
                    // getString returns the nested object's JSON text, which Gson turns back into
                    // a map. With a plain Object value type, Gson reads numbers as Double, so
                    // {"age":3} comes back as 3.0.
                    HashMap<String, Object> userCustom = new Gson().fromJson(jsob.getString("custom"), mapType);
                    // An empty map from the server keeps the current custom values instead of
                    // clearing them.
                    if (!userCustom.isEmpty()) {
                        setCustomValues(userCustom);
                    }
                }

                if (jsob.has("metadata")) {

                    Type mapType = new TypeToken<HashMap<String, Object>>() {
                    }.getType();
                    HashMap<String, Object> userMeta = new Gson().fromJson(jsob.getString("metadata"), mapType);
                    if (!userMeta.isEmpty()) {
                        setMetaValues(userMeta);
                    }
                }

                if (jsob.has("createdAt")) {
                    setCreatedAt(jsob.getLong("createdAt"));
                }
                if (jsob.has("updatedAt")) {
                    setUpdatedAt(jsob.getLong("updatedAt"));
                }
                if (jsob.has("authentication")) {
                    authenticators.parseRestResponse(jsob.getString("authentication"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same parsing rules as parseRestResponse, but into a fresh user built with the default
     * constructor. Fields the response lacks stay at their defaults: empty maps, null strings and
     * zero timestamps.
     */
    private static RalrinexUser parseRestResponseIntoUser(String jsonString) {

        RalrinexUser user = new RalrinexUser();

        if (jsonString != null) {

            try {
                JSONObject jsob = new JSONObject(jsonString);

                if (jsob.has("id")) {
                    user.setId(jsob.getString("id"));
                }

                if (jsob.has("fullName")) {
                    String fullName = jsob.getString("fullName");
                    if (fullName != null && !fullName.equals("") && !fullName.equals("null")) {
                        user.setFullName(fullName);
                    }
                }

                if (jsob.has("avatarUrl")) {
                    String avatarUrl = jsob.getString("avatarUrl");
                    if (avatarUrl != null && !avatarUrl.equals("") && !avatarUrl.equals("null")) {
                        user.setAvatarUrl(jsob.getString("avatarUrl"));
                    }
                }

                if (jsob.has("custom")) {

                    Type mapType = new TypeToken<HashMap<String, Object>>() {
                    }.getType();
                    HashMap<String, Object> userCustom = new Gson().fromJson(jsob.getString("custom"), mapType);
                    if (!userCustom.isEmpty()) {
                        user.setCustomValues(userCustom);
                    }
                }

                if (jsob.has("metadata")) {

                    Type mapType = new TypeToken<HashMap<String, Object>>() {
                    }.getType();
                    HashMap<String, Object> userMeta = new Gson().fromJson(jsob.getString("metadata"), mapType);
                    if (!userMeta.isEmpty()) {
                        user.setMetaValues(userMeta);
                    }
                }

                if (jsob.has("createdAt")) {
                    user.setCreatedAt(jsob.getLong("createdAt"));
                }
                if (jsob.has("updatedAt")) {
                    user.setUpdatedAt(jsob.getLong("updatedAt"));
                }
                if (jsob.has("authentication")) {
                    user.authenticators.parseRestResponse(jsob.getString("authentication"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return user;
    }

    /**
     * This method is only for internal use.
     */
    public static ArrayList<RalrinexUser> parseRestListResponse(String jsonArrayString) {

        ArrayList<RalrinexUser> userList = new ArrayList<>();

        if (jsonArrayString != null) {

            try {
                JSONArray jsar = new JSONArray(jsonArrayString);

                for (int i = 0; i < jsar.length(); i++) {

                    RalrinexUser user = new RalrinexUser();

                    if (jsar.getJSONObject(i).has("id")) {
                        user.setId(jsar.getJSONObject(i).getString("id"));
                    }

                    if (jsar.getJSONObject(i).has("fullName")) {
                        final String fullName = jsar.getJSONObject(i).getString("fullName");
                        if (fullName != null && !fullName.equals("") && !fullName.equals("null")) {
                            user.setFullName(fullName);
                        }
                    }

                    if (jsar.getJSONObject(i).has("avatarUrl")) {
                        final String avatarUrl = jsar.getJSONObject(i).getString("avatarUrl");
                        if (avatarUrl != null && !avatarUrl.equals("") && !avatarUrl.equals("null")) {
                            user.setAvatarUrl(avatarUrl);
                        }
                    }

                    if (jsar.getJSONObject(i).has("custom")) {

                        // Same merge rules as parseRestResponse apply per element. Each user
                        // starts from the default constructor, so absent maps stay empty, not
                        // null.
                        if (jsar.getJSONObject(i).getString("custom") != null) {

                            Type mapType = new TypeToken<HashMap<String, Object>>() {
                            }.getType();
                            final HashMap<String, Object> userCustom = new Gson().fromJson(jsar.getJSONObject(i).getString("custom"), mapType);
                            if (!userCustom.isEmpty()) {
                                user.setCustomValues(userCustom);
                            }
                        }
                    }

                    if (jsar.getJSONObject(i).has("metadata")) {

                        if (jsar.getJSONObject(i).getString("metadata") != null) {

                            Type mapType = new TypeToken<HashMap<String, Object>>() {
                            }.getType();
                            final HashMap<String, Object> userMeta = new Gson().fromJson(jsar.getJSONObject(i).getString("metadata"), mapType);
                            if (!userMeta.isEmpty()) {
                                user.setMetaValues(userMeta);
                            }
                        }
                    }

                    if (jsar.getJSONObject(i).has("createdAt")) {
                        user.setCreatedAt(jsar.getJSONObject(i).getLong("createdAt"));
                    }
                    if (jsar.getJSONObject(i).has("updatedAt")) {
                        user.setUpdatedAt(jsar.getJSONObject(i).getLong("updatedAt"));
                    }
                    if (jsar.getJSONObject(i).has("authentication")) {
                        user.getAuthenticators().parseRestResponse(jsar.getJSONObject(i).getString("authentication"));
                    }
                    userList.add(user);
                }
            } catch (JSONException ignored) {
            }
        }

        return userList;
    }

    /**
     * Method to delete the user from Ralrinex. You must call this method manually.
     *
     * @return returns a Ralrinex Result with "OK" on success
     */
    public RalrinexResult<String> delete() {

        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/" + this.getId();
        Logger.v(TAG, "URL " + url);
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        Logger.v(TAG, "delete HEADERS " + headers.toString());
        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.DELETE, url, headers, null);

        // In batch mode the request is still passed to executeSync, but this method returns null
        // instead of a result. The same holds for every sync call in this class, so callers must
        // handle null.
        if (KRestClient.isBatchEnabled()) return null;

        final RalrinexResult<String> ralrinexResult;
        if (!rawResponse.hasError()) {
            Logger.i(TAG, "Delete user response: " + rawResponse.getResult());
            // The success value is the fixed text "OK". The server body is only logged.
            ralrinexResult = new RalrinexResult<String>(false, "OK", null);
        } else {
            Logger.e(TAG, "Delete user response: " + rawResponse.getErrorResult().toString());
            ralrinexResult = new RalrinexResult<String>(true, null, rawResponse.getErrorResult());
        }

        return ralrinexResult;
    }

    /**
     * Asynchronously deletes this object from Ralrinex.
     *
     * @param listener Ralrinex Listener containing the method to be executed.
     */
    public void deleteAsync(final RalrinexListener<String> listener) {

        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/" + this.getId();
        Logger.v(TAG, "URL " + url);
        final ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        Logger.v(TAG, "delete HEADERS " + headers.toString());
        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.DELETE, url, headers, null, new KRestListener() {
                @Override
                public void onComplete(String response) {
                    if (listener != null) {
                        Logger.i(TAG, "delete user Complete. Response " + response);
                        // Completion is reported with a fixed status 204 and "OK". The response
                        // body is logged but not read.
                        RalrinexResponse<String> ralrinexResponse = new RalrinexResponse<String>(HttpStatus.SC_NO_CONTENT, "OK");
                        listener.onComplete(ralrinexResponse);
                    }
                }

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on delete user " + error.toString());
                        listener.onError(error);
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                // Exceptions thrown while scheduling the request reach the listener as an error
                // with code (-1, 3). The other async calls in this class do the same.
                RalrinexError error = new RalrinexError(-1, 3, e.getMessage());
                listener.onError(error);
            }
        }
    }

    /**
     * Method to update the current's user custom values on Ralrinex. This operation will update the current
     * user custom values with the ones specified in your object. You must call this method manually.
     *
     * @return returns a Ralrinex Result with the User object
     */
    public RalrinexResult<RalrinexUser> replaceCustomValues(Map<String, Object> customValues) {

        // Sends the given map as "custom" even when it is empty, together with this object's
        // metadata, name and URL. This object's own customValues are not sent, and they change
        // only when the server response is parsed.
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/" + this.getId();
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        Map<String, Object> map = new HashMap<>();
        map.put("custom", customValues);
        if (this.metaValues != null && !this.metaValues.isEmpty()) {
            map.put("metadata", metaValues);
        }
        if (this.fullName != null && !this.fullName.equals("")) {
            map.put("fullName", fullName);
        }
        if (this.avatarUrl != null && !this.avatarUrl.equals("")) {
            map.put("avatarUrl", avatarUrl);
        }

        String jsonFixed = new Gson().toJson(map);

        ArrayList<NameValuePair> params = new ArrayList<>();
        // The body travels as one form parameter named "json" that holds the JSON text. Every
        // write call in this class uses the same form.
        params.add(new BasicNameValuePair("json", jsonFixed));

        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.PUT, url, headers, params);
        if (KRestClient.isBatchEnabled()) return null;

        final RalrinexResult<RalrinexUser> ralrinexResult;
        if (!rawResponse.hasError()) {
            Logger.i(TAG, "Replace user's custom response: " + rawResponse.getResult());
            // This object is updated from the response and returned as the result, so the caller's
            // reference and the result are the same instance.
            this.parseRestResponse(rawResponse.getResult());
            ralrinexResult = new RalrinexResult<RalrinexUser>(false, this, null);
        } else {
            Logger.e(TAG, "Replace user's custom response: " + rawResponse.getErrorResult().toString());
            ralrinexResult = new RalrinexResult<RalrinexUser>(true, null, rawResponse.getErrorResult());
        }

        return ralrinexResult;
    }

    /**
     * Asynchronously replace user's custom values from the Ralrinex Server. You must call this method manually.
     *
     * @param listener Ralrinex Listener containing the method to be executed.
     */
    public void replaceCustomValuesAsync(Map<String, Object> customValues, final RalrinexListener<RalrinexUser> listener) {
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/" + this.getId();
        final ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        Map<String, Object> map = new HashMap<>();
        map.put("custom", customValues);
        if (this.metaValues != null && !this.metaValues.isEmpty()) {
            map.put("metadata", metaValues);
        }
        if (this.fullName != null && !this.fullName.equals("")) {
            map.put("fullName", fullName);
        }
        if (this.avatarUrl != null && !this.avatarUrl.equals("")) {
            map.put("avatarUrl", avatarUrl);
        }

        String jsonFixed = new Gson().toJson(map);

        final ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", jsonFixed));

        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.PUT, url, headers, params, new KRestListener() {
                @Override
                public void onComplete(String response) {

                    // Parsing happens inside the listener check, so with a null listener the
                    // server response does not update this object.
                    if (listener != null) {
                        Logger.i(TAG, "updateCustomValues Complete. Response " + response);
                        parseRestResponse(response);
                        RalrinexResponse<RalrinexUser> ralrinexResponse = new RalrinexResponse<RalrinexUser>(HttpStatus.SC_OK, RalrinexUser.this);
                        listener.onComplete(ralrinexResponse);
                    }
                }

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on updateCustomValues " + error.toString());
                        listener.onError(error);
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                RalrinexError error = new RalrinexError(-1, 3, e.getMessage());
                listener.onError(error);
            }
        }
    }

    /**
     * Method to replace the current user on Ralrinex. You must call this method manually.
     *
     * @return returns a Ralrinex Result with the User object
     */
    public RalrinexResult<RalrinexUser> replace() {

        // Sends only the non-empty fields of this object. Empty maps, names and URLs are left out
        // of the request.
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/" + this.getId();
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        Map<String, Object> map = new HashMap<>();
        if (this.customValues != null && !this.customValues.isEmpty()) {
            map.put("custom", customValues);
        }
        if (this.metaValues != null && !this.metaValues.isEmpty()) {
            map.put("metadata", metaValues);
        }
        if (this.fullName != null && !this.fullName.equals("")) {
            map.put("fullName", fullName);
        }
        if (this.avatarUrl != null && !this.avatarUrl.equals("")) {
            map.put("avatarUrl", avatarUrl);
        }

        String jsonFixed = new Gson().toJson(map);

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", jsonFixed));

        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.PUT, url, headers, params);
        if (KRestClient.isBatchEnabled()) return null;

        final RalrinexResult<RalrinexUser> ralrinexResult;
        if (!rawResponse.hasError()) {
            Logger.i(TAG, "Replace user response: " + rawResponse.getResult());
            this.parseRestResponse(rawResponse.getResult());
            ralrinexResult = new RalrinexResult<RalrinexUser>(false, this, null);
        } else {
            Logger.e(TAG, "Replace user response: " + rawResponse.getErrorResult().toString());
            ralrinexResult = new RalrinexResult<RalrinexUser>(true, null, rawResponse.getErrorResult());
        }

        return ralrinexResult;
    }

    /**
     * Asynchronously updated the current object in the Ralrinex Server. You must call this method manually.
     *
     * @param listener Ralrinex Listener containing the method to be executed.
     */
    public void replaceAsync(final RalrinexListener<RalrinexUser> listener) {

        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/" + this.getId();
        final ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        Map<String, Object> map = new HashMap<>();
        if (this.customValues != null && !this.customValues.isEmpty()) {
            map.put("custom", customValues);
        }
        if (this.metaValues != null && !this.metaValues.isEmpty()) {
            map.put("metadata", metaValues);
        }
        if (this.fullName != null && !this.fullName.equals("")) {
            map.put("fullName", fullName);
        }
        if (this.avatarUrl != null && !this.avatarUrl.equals("")) {
            map.put("avatarUrl", avatarUrl);
        }

        String jsonFixed = new Gson().toJson(map);

        final ArrayList<NameValuePair> params = new ArrayList<>();
        // jsonFixed is already a String, so toString returns the same text.
        params.add(new BasicNameValuePair("json", jsonFixed.toString()));

        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.PUT, url, headers, params, new KRestListener() {
                @Override
                public void onComplete(String response) {

                    if (listener != null) {

                        Logger.i(TAG, "replace user Complete. Response " + response);
                        parseRestResponse(response);
                        RalrinexResponse<RalrinexUser> ralrinexResponse = new RalrinexResponse<RalrinexUser>(HttpStatus.SC_OK, RalrinexUser.this);
                        listener.onComplete(ralrinexResponse);
                    }
                }

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on replace user " + error.toString());
                        listener.onError(error);
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                RalrinexError error = new RalrinexError(-1, 3, e.getMessage());
                listener.onError(error);
            }
        }
    }

    /**
     * Method to get the user associated to the specified id. You must call this method manually.
     *
     * @return returns a Ralrinex Result with the User object.
     */
    public RalrinexResult<RalrinexUser> get(String userId) {

        // Fills this object with the fetched user. Fields the response lacks keep their current
        // values, including the current id if the response has none.
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/" + userId;
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.GET, url, headers, null);
        if (KRestClient.isBatchEnabled()) return null;

        final RalrinexResult<RalrinexUser> ralrinexResult;
        if (!rawResponse.hasError()) {
            Logger.i(TAG, "Get user response: " + rawResponse.getResult());
            this.parseRestResponse(rawResponse.getResult());
            ralrinexResult = new RalrinexResult<RalrinexUser>(false, this, null);
        } else {
            Logger.e(TAG, "Get user response: " + rawResponse.getErrorResult().toString());
            ralrinexResult = new RalrinexResult<RalrinexUser>(true, null, rawResponse.getErrorResult());
        }

        return ralrinexResult;
    }

    /**
     * Asynchronously gets a user from Ralrinex Server. You must call this method manually.
     *
     * @param listener Ralrinex Listener containing the method to be executed.
     */
    public void getAsync(String userId, final RalrinexListener<RalrinexUser> listener) {

        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/" + userId;
        final ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.GET, url, headers, null, new KRestListener() {
                @Override
                public void onComplete(final String response) {

                    if (listener != null) {
                        Logger.i(TAG, "get user Complete. Response" + response);
                        // The Handler is bound to the looper of the thread that runs onComplete,
                        // so that thread must have a Looper. The listener is then called back on
                        // that thread after parsing finishes on the worker thread.
                        final Handler handler = new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // Message 1 is the only message sent, after parseRestResponse has
                                // finished, so the listener always sees the fully parsed user.
                                if (msg.what == 1) {
                                    RalrinexResponse<RalrinexUser> ralrinexResponse = new RalrinexResponse<RalrinexUser>(HttpStatus.SC_OK, RalrinexUser.this);
                                    listener.onComplete(ralrinexResponse);
                                }
                                return true;
                            }
                        });
                        // Parse off the calling thread, then notify the listener through the handler
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // This object's fields change on the worker thread before the
                                // listener is notified.
                                parseRestResponse(response);
                                handler.sendEmptyMessage(1);
                            }
                        });
                        thread.start();
                    }
                }

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on get " + error);
                        listener.onError(error);
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                RalrinexError error = new RalrinexError(-1, 3, e.getMessage());
                listener.onError(error);
            }
        }
    }

    /**
     * Method to get the users filtered by their email.
     *
     * @return returns a Ralrinex Result with an array containing the User objects.
     */
    public static RalrinexResult<ArrayList<RalrinexUser>> queryByEmail(RalrinexQuery query) {
        final String url = "/users/auth/email/queryTwo";
        return queryByAuth(url, query);
    }

    /**
     * Asynchronously gets the users filtered by their email
     *
     * @param listener Ralrinex Listener containing the method to be executed.
     */
    public static void queryByEmailAsync(RalrinexQuery query, RalrinexListener<ArrayList<RalrinexUser>> listener) {
        final String url = "/users/auth/email/queryTwo";
        queryByAuthAsync(url, query, listener);
    }

    /**
     * Method to get the users filtered by their facebook account
     *
     * @return returns a Ralrinex Result with an array containing the User objects.
     */
    public static RalrinexResult<ArrayList<RalrinexUser>> queryByFacebook(RalrinexQuery query) {
        final String url = "/users/auth/facebook/queryTwo";
        return queryByAuth(url, query);
    }

    /**
     * Asynchronously gets the users filtered by their facebook account
     *
     * @param listener Ralrinex Listener containing the method to be executed.
     */
    public static void queryByFacebookAsync(RalrinexQuery query, RalrinexListener<ArrayList<RalrinexUser>> listener) {
        final String url = "/users/auth/facebook/queryTwo";
        queryByAuthAsync(url, query, listener);
    }

    /**
     * Private method to get the users filtered by their own auth.
     *
     * @return returns a Ralrinex Result with an array containing the User objects.
     */
    private static RalrinexResult<ArrayList<RalrinexUser>> queryByAuth(String serviceURL, RalrinexQuery query) {

        // Service paths are relative, e.g. "/users/auth/email/queryTwo", and get the environment
        // and server version prefixed here.
        final String ENDPOINT = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
        String url = ENDPOINT + serviceURL;

        // The caller's query object is switched to FIND and stays that way after the call.
        query.setType(RalrinexQuery.QueryType.FIND);
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", query.toString()));

        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.POST, url, headers, params);
        if (KRestClient.isBatchEnabled()) return null;

        final RalrinexResult<ArrayList<RalrinexUser>> ralrinexResult;
        if (!rawResponse.hasError()) {
            Logger.i(TAG, "Query users response: " + rawResponse.getResult());
            // A body that cannot be parsed as a list gives an empty list with no error, not a
            // failed result.
            final ArrayList<RalrinexUser> responseContent = parseRestListResponse(rawResponse.getResult());
            ralrinexResult = new RalrinexResult<ArrayList<RalrinexUser>>(false, responseContent, null);
        } else {
            Logger.e(TAG, "Query users response: " + rawResponse.getErrorResult().toString());
            ralrinexResult = new RalrinexResult<ArrayList<RalrinexUser>>(true, null, rawResponse.getErrorResult());
        }

        return ralrinexResult;
    }

    /**
     * Private method to asynchronously gets the users filtered by their own auth.
     *
     * @param listener Ralrinex Listener containing the method to be executed.
     */
    private static void queryByAuthAsync(String serviceURL, RalrinexQuery query, final RalrinexListener<ArrayList<RalrinexUser>> listener) {

        final String ENDPOINT = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion();
        String url = ENDPOINT + serviceURL;

        query.setType(RalrinexQuery.QueryType.FIND);
        final ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        final ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", query.toString()));

        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.POST, url, headers, params, new KRestListener() {
                @Override
                public void onComplete(String response) {

                    if (listener != null) {
                        Logger.i(TAG, "queryByAuth Complete. Response" + response);
                        // Parsing runs on the thread that delivers onComplete.
                        final ArrayList<RalrinexUser> responseContent = parseRestListResponse(response);
                        RalrinexResponse<ArrayList<RalrinexUser>> ralrinexResponse = new RalrinexResponse<ArrayList<RalrinexUser>>(HttpStatus.SC_OK, responseContent);
                        listener.onComplete(ralrinexResponse);
                    }
                }

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on queryByAuth " + error);
                        listener.onError(error);
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                RalrinexError error = new RalrinexError(-1, 3, e.getMessage());
                listener.onError(error);
            }
        }
    }

    /**
     * Register a new user with his own email credentials.
     */
    public RalrinexResult<RalrinexUser> registerByEmail(String email, String password, String validationCode) {

        try {

            // The email, password and code are added to this user's auth data before the request.
            // An IOException from these steps returns an error without contacting the server.
            this.authenticators.addAuthenticator(new RalrinexAuthNode(email));
            this.authenticators.addPassword(password);
            this.authenticators.addValidationCode(validationCode);
        }catch (IOException e){
            e.printStackTrace();

            return new RalrinexResult<RalrinexUser>(true, null, new RalrinexError(-1, 3, e.getMessage()));
        }

        return register(RalrinexAuthNode.AuthType.EMAIL);
    }

    /**
     * Asynchronously register a new user with his own email credentials.
     *
     * @param listener Ralrinex Listener containing the method to be executed.
     */
    public void registerByEmailAsync(String email, String password, String validationCode, RalrinexListener<RalrinexUser> listener) {

        try {
            this.authenticators.addAuthenticator(new RalrinexAuthNode(email));
            this.authenticators.addPassword(password);
            this.authenticators.addValidationCode(validationCode);
        } catch (IOException e) {
            e.printStackTrace();

            // The IOException is reported through the listener, and nothing is sent to the server.
            listener.onError(new RalrinexError(-1, 3, e.getMessage()));
            return;
        }

        registerAsync(RalrinexAuthNode.AuthType.EMAIL, listener);
    }

    /**
     * Register a new user with his own email credentials and log him in. If the user is
     * registered successfully, he will be logged in automatically
     */
    public RalrinexResult<RalrinexSession> registerAndLoginByEmail(String email, String password,
                                                                 String validationCode) {
        // Login is attempted only after registration succeeds. A registration error is passed on
        // as a session result carrying the same error.
        RalrinexResult<RalrinexUser> registerResult = registerByEmail(email, password, validationCode);
        // In batch mode the registration is only queued, and the caller gets null.
        if (registerResult == null) {
            return null;
        } else if (registerResult.hasError()) {
            return new RalrinexResult<RalrinexSession>(true, null, registerResult.getErrorResult());
        } else {
            return RalrinexSession.openByEmail(email, password);
        }
    }

    /**
     * Asynchronously register a new user with his own email credentials and log him in. If the user is
     * registered successfully, he will be logged in automatically
     *
     * @param listener Ralrinex Listener containing the method to be executed.
     */
    public void registerAndLoginByEmailAsync(final String email, final String password, final String validationCode,
                                             final RalrinexListener<RalrinexSession> listener) {

        // Registration and login are chained, so the outer listener gets exactly one callback: the
        // first error, or the session once both steps succeed.
        registerByEmailAsync(email, password, validationCode, new RalrinexListener<RalrinexUser>() {
            @Override
            public void onError(RalrinexError error) {
                listener.onError(error);
            }

            @Override
            public void onComplete(RalrinexResponse<RalrinexUser> response) {
                RalrinexSession.openByEmailAsync(email, password, new RalrinexListener<RalrinexSession>() {
                    @Override
                    public void onError(RalrinexError error) {
                        listener.onError(error);
                    }

                    @Override
                    public void onComplete(RalrinexResponse<RalrinexSession> response) {
                        listener.onComplete(response);
                    }
                });
            }
        });
    }


    /**
     * Private method to register a new user by his own auth.
     */
    private RalrinexResult<RalrinexUser> register(RalrinexAuthNode.AuthType authType) {

        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users";
        // Registration builds its headers with the first flag false, while every other call in
        // this class passes true.
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(false, false);
        JSONObject map = registerParams(authType);
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", map.toString()));

        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.POST, url, headers, params);
        if (KRestClient.isBatchEnabled()) return null;

        final RalrinexResult<RalrinexUser> ralrinexResult;
        if (!rawResponse.hasError()) {
            Logger.i(TAG, "Register response: " + rawResponse.getResult());
            this.parseRestResponse(rawResponse.getResult());
            ralrinexResult = new RalrinexResult<RalrinexUser>(false, this, null);
        } else {
            Logger.e(TAG, "Register response: " + rawResponse.getErrorResult().toString());
            ralrinexResult = new RalrinexResult<RalrinexUser>(true, null, rawResponse.getErrorResult());
        }

        return ralrinexResult;
    }

    /**
     * Private method to asynchronously register a new user by his own auth.
     */
    private void registerAsync(RalrinexAuthNode.AuthType authType, final RalrinexListener<RalrinexUser> listener) {

        final String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users";
        final ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(false, false);

        JSONObject map = registerParams(authType);

        final ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", map.toString()));

        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.POST, url, headers, params, new KRestListener() {
                @Override
                public void onComplete(String response) {

                    if (listener != null) {
                        Logger.i(TAG, "register Complete. Response" + response);
                        // The response is parsed into this user, which becomes the content handed
                        // to the listener.
                        parseRestResponse(response);
                        RalrinexResponse<RalrinexUser> ralrinexResponse = new RalrinexResponse<RalrinexUser>(HttpStatus.SC_OK, RalrinexUser.this);
                        listener.onComplete(ralrinexResponse);
                    }
                }

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on register " + error);
                        listener.onError(error);
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                RalrinexError error = new RalrinexError(-1, 3, e.getMessage());
                listener.onError(error);
            }
        }
    }

    /**
     * Register a new user with a facebook account.
     */

    public RalrinexResult<RalrinexUser> registerByFacebook(String facebookId, String facebookToken) {

        // Unlike email registration, adding the Facebook node has no checked failure, so the
        // request always goes out.
        this.authenticators.addAuthenticator(new RalrinexAuthNode(facebookId, facebookToken));

        return register(RalrinexAuthNode.AuthType.FACEBOOK);
    }



    /**
     * Asynchronously register a new user with a facebook account.
     *
     * @param listener Ralrinex Listener containing the method to be executed.
     */

    public void registerByFacebookAsync(String facebookId, String facebookToken, RalrinexListener<RalrinexUser> listener) {
        this.authenticators.addAuthenticator(new RalrinexAuthNode(facebookId, facebookToken));

        registerAsync(RalrinexAuthNode.AuthType.FACEBOOK, listener);
    }

    /**
     * Register a new user with a facebook account and log him in. If the user is
     * registered successfully, he will be logged in automatically
     */
    public RalrinexResult<RalrinexSession> registerAndLoginByFacebook(String facebookId, String facebookToken) {
        RalrinexResult<RalrinexUser> registerResult = registerByFacebook(facebookId, facebookToken);
        // In batch mode the registration is only queued, and the caller gets null.
        if (registerResult == null) {
            return null;
        } else if (registerResult.hasError()) {
            return new RalrinexResult<RalrinexSession>(true, null, registerResult.getErrorResult());
        } else {
            return RalrinexSession.openByFacebook(facebookId, facebookToken);
        }
    }

    /**
     * Asynchronously register a new user with a facebook account and log him in. If the user is
     * registered successfully, he will be logged in automatically
     *
     * @param listener Ralrinex Listener containing the method to be executed.
     */
    public void registerAndLoginByFacebookAsync(final String facebookId, final String facebookToken,
                                                final RalrinexListener<RalrinexSession> listener) {
        registerByFacebookAsync(facebookId, facebookToken, new RalrinexListener<RalrinexUser>() {
            @Override
            public void onError(RalrinexError error) {
                listener.onError(error);
            }

            @Override
            public void onComplete(RalrinexResponse<RalrinexUser> response) {
                // Login starts only after registration completes. Any error from either step goes
                // to the outer listener.
                RalrinexSession.openByFacebookAsync(facebookId, facebookToken, new RalrinexListener<RalrinexSession>() {
                    @Override
                    public void onError(RalrinexError error) {
                        listener.onError(error);
                    }

                    @Override
                    public void onComplete(RalrinexResponse<RalrinexSession> response) {
                        listener.onComplete(response);
                    }
                });
            }
        });
    }

    /**
     * Register a new user with Ralrinex internal third-party token.
     *
     * @param accessToken the access token you have in your internal backend
     * @return RalrinexResult with the registered User
     */
    public RalrinexResult<RalrinexUser> registerByInternalToken(String accessToken) {

        // The internal-token node starts empty, and the token is added to it afterwards. Both
        // steps must precede register, which reads this node through registerParams.
        this.authenticators.addAuthenticator(new RalrinexAuthNode());
        this.authenticators.addAppInternalToken(accessToken);

        return register(RalrinexAuthNode.AuthType.INTERNAL_TOKEN);
    }

    public RalrinexResult<RalrinexUser> registerByInternalToken(String accessToken, String userId) {

        this.authenticators.addAuthenticator(new RalrinexAuthNode());
        this.authenticators.addAppInternalToken(accessToken);
        // The caller's id is stored with the token and sent in the registration body.
        this.authenticators.addAppInternalId(userId);

        return register(RalrinexAuthNode.AuthType.INTERNAL_TOKEN);
    }

    /**
     * Asynchronously register a new user with Ralrinex internal third-party token.
     *
     * @param listener Ralrinex Listener containing the method to be executed.
     */
    public void registerByInternalTokenAsync(String accessToken, RalrinexListener<RalrinexUser> listener) {
        this.authenticators.addAuthenticator(new RalrinexAuthNode());
        this.authenticators.addAppInternalToken(accessToken);

        registerAsync(RalrinexAuthNode.AuthType.INTERNAL_TOKEN, listener);
    }

    /**
     * Asynchronously register a new user with Ralrinex internal third-party token.
     *
     * @param listener Ralrinex Listener containing the method to be executed.
     */
    public void registerByInternalTokenAsync(String accessToken, String userId, RalrinexListener<RalrinexUser> listener) {
        this.authenticators.addAuthenticator(new RalrinexAuthNode());
        this.authenticators.addAppInternalToken(accessToken);
        this.authenticators.addAppInternalId(userId);

        registerAsync(RalrinexAuthNode.AuthType.INTERNAL_TOKEN, listener);
    }

    /**
     * Register a new user with Ralrinex internal third-party token and log him in. If the user is
     * registered successfully, he will be logged in automatically
     *
     * @param accessToken the access token you have in your internal backend
     * @return The RalrinexSession of the new user
     */
    public RalrinexResult<RalrinexSession> registerAndLoginByInternalToken(String accessToken) {
        RalrinexResult<RalrinexUser> registerResult = registerByInternalToken(accessToken);
        // In batch mode the registration is only queued, and the caller gets null.
        if (registerResult == null) {
            return null;
        } else if (registerResult.hasError()) {
            return new RalrinexResult<RalrinexSession>(true, null, registerResult.getErrorResult());
        } else {
            // The caller gave no internal id, so the session is opened with the internal id that
            // the registration response wrote into this user's INTERNAL_TOKEN auth node.
            return RalrinexSession.openByInternalToken(accessToken, registerResult.getResult()
                    .authenticators.getAuthenticator(RalrinexAuthNode.AuthType.INTERNAL_TOKEN).getInternalId());
        }
    }

    /**
     * Register a new user with Ralrinex internal third-party token and log him in. If the user is
     * registered successfully, he will be logged in automatically
     * This method is used when you backend has different userId from Ralrinex userId
     *
     * @param accessToken the access token you have in your internal backend
     * @param userId      the user uuid in your internal backend
     * @return The RalrinexSession of the new user
     */
    public RalrinexResult<RalrinexSession> registerAndLoginByInternalToken(String accessToken, String userId) {
        RalrinexResult<RalrinexUser> registerResult = registerByInternalToken(accessToken, userId);
        // In batch mode the registration is only queued, and the caller gets null.
        if (registerResult == null) {
            return null;
        } else if (registerResult.hasError()) {
            return new RalrinexResult<RalrinexSession>(true, null, registerResult.getErrorResult());
        } else {
            // Here the caller's own userId is used for the session, not the one from the response.
            return RalrinexSession.openByInternalToken(accessToken, userId);
        }
    }

    /**
     * Asynchronously register a new user with Ralrinex internal third-party token and log him in.
     * If the user is registered successfully, he will be logged in automatically.
     *  @param accessToken the access token you have in your internal backend
     * @param listener    Ralrinex Listener containing the method to be executed.
     */
    public void registerAndLoginByInternalTokenAsync(final String accessToken, final RalrinexListener<RalrinexSession> listener) {

        registerByInternalTokenAsync(accessToken, new RalrinexListener<RalrinexUser>() {
            @Override
            public void onError(RalrinexError error) {
                listener.onError(error);
            }

            @Override
            public void onComplete(RalrinexResponse<RalrinexUser> response) {
                // The response content is this user after parsing, so the internal id comes from
                // the server's registration response.
                String _id = response.getContent().authenticators.getAuthenticator(RalrinexAuthNode.AuthType.INTERNAL_TOKEN).getInternalId();
                RalrinexSession.openByInternalTokenAsync(accessToken, _id, new RalrinexListener<RalrinexSession>() {
                    @Override
                    public void onError(RalrinexError error) {
                        listener.onError(error);
                    }

                    @Override
                    public void onComplete(RalrinexResponse<RalrinexSession> response) {
                        listener.onComplete(response);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously register a new user with Ralrinex internal third-party token and log him in.
     * If the user is registered successfully, he will be logged in automatically.
     * This method is used when you backend has different userId from Ralrinex userId
     *  @param accessToken the access token you have in your internal backend
     * @param userId      the user uuid in your internal backend
     * @param listener    Ralrinex Listener containing the method to be executed.
     */
    public void registerAndLoginByInternalTokenAsync(final String accessToken, final String userId, final RalrinexListener<RalrinexSession> listener) {

        registerByInternalTokenAsync(accessToken, userId, new RalrinexListener<RalrinexUser>() {
            @Override
            public void onError(RalrinexError error) {
                listener.onError(error);
            }

            @Override
            public void onComplete(RalrinexResponse<RalrinexUser> response) {
                // The caller's userId is used here, so the internal id returned by registration is
                // not read.
                RalrinexSession.openByInternalTokenAsync(accessToken, userId, new RalrinexListener<RalrinexSession>() {
                    @Override
                    public void onError(RalrinexError error) {
                        listener.onError(error);
                    }

                    @Override
                    public void onComplete(RalrinexResponse<RalrinexSession> response) {
                        listener.onComplete(response);
                    }
                });
            }
        });
    }

    /**
     * Request the server to generate a validation token to the user's email. This method is
     * used for register a new user by his own email auth, update the user's email or reset his password
     *
     * @param email         The user's email. The server will send this user an email with the code.
     * @param operationType The operationType will specify the use of the validationToken. It can be:
     *                      REGISTER_EMAIL, ADD_EMAIL, CHANGE_EMAIL or RESET_PASSWORD
     * @return RalrinexResult with Json with the response
     */
    public static RalrinexResult<String> requestCode(OperationType operationType, String email) {
        return requestCode(operationType, email, null, null);
    }

    /**
     * Request the server to generate a validation token to the user's email. This method is
     * used for register a new user by his own auth, update the user's email or reset his password
     *
     * @param email         The user's email. The server will send this user an email with the code.
     * @param operationType The operationType will specify the use of the validationToken. It can be:
     *                      REGISTER_EMAIL, ADD_EMAIL, CHANGE_EMAIL or RESET_PASSWORD
     * @param template      Template to use. This parameter is optional.
     * @param language      Language to use. This parameter is optional.
     * @return RalrinexResult with Json with the response
     */
    public static RalrinexResult<String> requestCode(OperationType operationType, String email, String template, String language) {

        // The email is placed into the query string URL-encoded.
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/auth/email/token?" +
                "email=" + Uri.encode(email) + "&operation_type=";

        switch (operationType) {
            // REGISTER_EMAIL and ADD_EMAIL both request "register_new_email". Any other value
            // returns an error without sending a request.
            case REGISTER_EMAIL:
            case ADD_EMAIL:
                url += "register_new_email";
                break;
            case CHANGE_EMAIL:
                url += "change_email";
                break;
            case RESET_PASSWORD:
                url += "reset_password";
                break;
            default:
                return new RalrinexResult<String>(true, null,
                        new RalrinexError(-1, 3, "Wrong operationType"));
        }
        // Template and language are appended only when non-blank. Whitespace-only values count as
        // absent.
        if (template != null && !template.trim().equals("")) {
            url += "&template=" + template;
        }
        if (language != null && !language.trim().equals("")) {
            url += "&language=" + language;
        }

        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.GET, url, headers, null);
        if (KRestClient.isBatchEnabled()) {
            return null;
        }

        final RalrinexResult<String> ralrinexResult;
        if (!rawResponse.hasError()) {
            Logger.i(TAG, "Request code response: " + rawResponse.getResult());
            // On success the raw server body is returned unchanged, not a parsed object.
            ralrinexResult = rawResponse;
        } else {
            Logger.e(TAG, "Request code response: " + rawResponse.getErrorResult().toString());
            ralrinexResult = new RalrinexResult<String>(true, null, rawResponse.getErrorResult());
        }

        return ralrinexResult;
    }

    /**
     * Asynchronously request the server to generate a validation token to the user's email. This method is
     * used for register a new user by his own auth, update the user's email or reset his password
     *
     * @param email         The user's email. The server will send this user an email with the code.
     * @param operationType The operationType will specify the use of the validationToken. It can be:
     *                      REGISTER_EMAIL, ADD_EMAIL, CHANGE_EMAIL or RESET_PASSWORD
     * @param listener      Ralrinex Listener containing the method to be executed.
     */
    public static void requestCodeAsync(OperationType operationType, String email, RalrinexListener<String> listener) {
        requestCodeAsync(operationType, email, null, null, listener);
    }

    /**
     * Asynchronously request the server to generate a validation token to the user's email. This method is
     * used for register a new user by his own auth, update the user's email or reset his password
     *
     * @param email         The user's email. The server will send this user an email with the code.
     * @param operationType The operationType will specify the use of the validationToken. It can be:
     *                      REGISTER_EMAIL, ADD_EMAIL, CHANGE_EMAIL or RESET_PASSWORD
     * @param template      Template to use. This parameter is optional.
     * @param language      Language to use. This parameter is optional.
     * @param listener      Ralrinex Listener containing the method to be executed.
     */
    public static void requestCodeAsync(OperationType operationType, String email, String template, String language, final RalrinexListener<String> listener) {

        // Same URL rules as the sync requestCode.
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/auth/email/token?" +
                "email=" + Uri.encode(email) + "&operation_type=";

        switch (operationType) {
            case REGISTER_EMAIL:
            case ADD_EMAIL:
                url += "register_new_email";
                break;
            case CHANGE_EMAIL:
                url += "change_email";
                break;
            case RESET_PASSWORD:
                url += "reset_password";
                break;
            default:
                listener.onError(new RalrinexError(-1, 3, "Wrong operationType"));
        }
        if (template != null && !template.trim().equals("")) {
            url += "&template=" + template;
        }
        if (language != null && !language.trim().equals("")) {
            url += "&language=" + language;
        }

        final ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.GET, url, headers, null, new KRestListener() {
                @Override
                public void onComplete(String response) {

                    if (listener != null) {
                        Logger.i(TAG, "requestCode Complete. Response" + response);
                        RalrinexResponse<String> ralrinexResponse = new RalrinexResponse<String>(HttpStatus.SC_OK, response);
                        listener.onComplete(ralrinexResponse);
                    }
                }

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on requestCode " + error);
                        listener.onError(error);
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                RalrinexError error = new RalrinexError(-1, 3, e.getMessage());
                listener.onError(error);
            }
        }
    }

    /**
     * Update the current user with a new email and password fields
     *
     * @param email          New email for the user
     * @param password       Password for the user
     * @param validationCode The validation code generated by requestCode method.
     * @return RalrinexResult with the current User
     */
    public RalrinexResult<RalrinexUser> updateEmail(String email, String password, String validationCode) {

        // Targets this user's email auth endpoint. On success the response is merged into this
        // object.
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/" + this.getId() + "/auth/email";
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        JSONObject map = new JSONObject();

        try {
            map.put("email", email);
            map.put("password", password);
            map.put("validationCode", validationCode);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", map.toString()));

        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.PUT, url, headers, params);
        if (KRestClient.isBatchEnabled()) return null;

        final RalrinexResult<RalrinexUser> ralrinexResult;
        if (!rawResponse.hasError()) {
            Logger.i(TAG, "Update email response: " + rawResponse.getResult());
            this.parseRestResponse(rawResponse.getResult());
            ralrinexResult = new RalrinexResult<RalrinexUser>(false, this, null);
        } else {
            Logger.e(TAG, "Update email response: " + rawResponse.getErrorResult().toString());
            ralrinexResult = new RalrinexResult<RalrinexUser>(true, null, rawResponse.getErrorResult());
        }

        return ralrinexResult;
    }

    /**
     * Asynchronously update the current user with a new email and password fields
     *
     * @param email          New email for the user
     * @param password       Password for the user
     * @param validationCode The validation code generated by requestCode method.
     * @param listener       Ralrinex Listener containing the method to be executed.
     */
    public void updateEmailAsync(String email, String password, String validationCode, final RalrinexListener<RalrinexUser> listener) {

        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/" + this.getId() + "/auth/email";
        final ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        JSONObject map = new JSONObject();

        try {
            map.put("email", email);
            map.put("password", password);
            map.put("validationCode", validationCode);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        final ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", map.toString()));

        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.PUT, url, headers, params, new KRestListener() {
                @Override
                public void onComplete(String response) {

                    if (listener != null) {
                        Logger.i(TAG, "updateEmail Complete. Response" + response);
                        // Only with a listener does the response update this object.
                        RalrinexUser.this.parseRestResponse(response);
                        RalrinexResponse<RalrinexUser> ralrinexResponse = new RalrinexResponse<RalrinexUser>(HttpStatus.SC_OK, RalrinexUser.this);
                        listener.onComplete(ralrinexResponse);
                    }

                }

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on updateEmail " + error);
                        listener.onError(error);
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                RalrinexError error = new RalrinexError(-1, 3, e.getMessage());
                listener.onError(error);
            }
        }
    }

    /**
     * Update the current user with a new facebookId and a facebookToken
     *
     * @param facebookId    For getting it, you need to use the facebook sdk.
     * @param facebookToken For getting it, you need to use the facebook sdk.
     * @return RalrinexResult with the current User
     */
    public RalrinexResult<RalrinexUser> updateFacebookAccount(String facebookId, String facebookToken) {

        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/" + this.getId() + "/auth/facebook";
        // Facebook credentials go in as "uid" and "accessToken".
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        JSONObject map = new JSONObject();

        try {
            map.put("uid", facebookId);
            map.put("accessToken", facebookToken);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", map.toString()));

        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.PUT, url, headers, params);
        if (KRestClient.isBatchEnabled()) return null;

        final RalrinexResult<RalrinexUser> ralrinexResult;
        if (!rawResponse.hasError()) {
            Logger.i(TAG, "Update facebook response: " + rawResponse.getResult());
            this.parseRestResponse(rawResponse.getResult());
            ralrinexResult = new RalrinexResult<RalrinexUser>(false, this, null);
        } else {
            Logger.e(TAG, "Update facebook response: " + rawResponse.getErrorResult().toString());
            ralrinexResult = new RalrinexResult<RalrinexUser>(true, null, rawResponse.getErrorResult());
        }

        return ralrinexResult;
    }

    /**
     * Asynchronously update the current user with a new facebookId and a facebookToken
     *
     * @param facebookId    For getting it, you need to use the facebook sdk.
     * @param facebookToken For getting it, you need to use the facebook sdk.
     * @param listener      Ralrinex Listener containing the method to be executed.
     */
    public void updateFacebookAccountAsync(String facebookId, String facebookToken, final RalrinexListener<RalrinexUser> listener) {

        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/" + this.getId() + "/auth/facebook";
        final ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        JSONObject map = new JSONObject();

        try {
            map.put("uid", facebookId);
            map.put("accessToken", facebookToken);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        final ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", map.toString()));

        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.PUT, url, headers, params, new KRestListener() {
                @Override
                public void onComplete(String response) {

                    if (listener != null) {
                        Logger.i(TAG, "updateFacebookAccount Complete. Response" + response);
                        RalrinexUser.this.parseRestResponse(response);
                        RalrinexResponse<RalrinexUser> ralrinexResponse = new RalrinexResponse<RalrinexUser>(HttpStatus.SC_OK, RalrinexUser.this);
                        listener.onComplete(ralrinexResponse);
                    }

                }

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on updateFacebookAccount " + error);
                        listener.onError(error);
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                RalrinexError error = new RalrinexError(-1, 3, e.getMessage());
                listener.onError(error);
            }
        }
    }

    /**
     * Update the current user with a new accessToken field
     *
     * @param accessToken the access token you have in your internal backend
     * @return RalrinexResult with the current User
     */
    public RalrinexResult<RalrinexUser> updateInternalToken(String accessToken) {

        // Sends only the new token. The stored app token is not changed here.
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/" + this.getId() + "/auth/internalToken";
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        JSONObject map = new JSONObject();

        try {
            map.put("accessToken", accessToken);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", map.toString()));

        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.PUT, url, headers, params);
        if (KRestClient.isBatchEnabled()) return null;

        final RalrinexResult<RalrinexUser> ralrinexResult;
        if (!rawResponse.hasError()) {
            Logger.i(TAG, "Update internal token response: " + rawResponse.getResult());
            this.parseRestResponse(rawResponse.getResult());
            ralrinexResult = new RalrinexResult<RalrinexUser>(false, this, null);
        } else {
            Logger.e(TAG, "Update internal token response: " + rawResponse.getErrorResult().toString());
            ralrinexResult = new RalrinexResult<RalrinexUser>(true, null, rawResponse.getErrorResult());
        }

        return ralrinexResult;
    }

    /**
     * Asynchronously update the current user with a new third-party token field
     *
     * @param accessToken the access token you have in your internal backend
     * @param listener    Ralrinex Listener containing the method to be executed.
     */
    public void updateInternalTokenAsync(final String accessToken, final RalrinexListener<RalrinexUser> listener) {

        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/" + this.getId() + "/auth/internalToken";
        final ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        JSONObject map = new JSONObject();

        try {
            map.put("accessToken", accessToken);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        final ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", map.toString()));

        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.PUT, url, headers, params, new KRestListener() {
                @Override
                public void onComplete(String response) {

                    if (listener != null) {
                        Logger.i(TAG, "updateAppInternalToken Complete. Response" + response);
                        RalrinexUser.this.parseRestResponse(response);
                        // Only this async path stores the new token through
                        // Ralrinex.setAppInternalToken. That happens only on success and only when
                        // a listener is given, while the sync updateInternalToken leaves the
                        // stored token as it was.
                        Ralrinex.setAppInternalToken(accessToken);
                        RalrinexResponse<RalrinexUser> ralrinexResponse = new RalrinexResponse<RalrinexUser>(HttpStatus.SC_OK, RalrinexUser.this);
                        listener.onComplete(ralrinexResponse);
                    }

                }

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on updateAppInternalToken " + error);
                        listener.onError(error);
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                RalrinexError error = new RalrinexError(-1, 3, e.getMessage());
                listener.onError(error);
            }
        }
    }


    /**
     * Change the current user password
     *
     * @param newPassword new password for the user
     * @param oldPassword old password for the user
     * @return RalrinexResult with the current User
     */
    public RalrinexResult<RalrinexUser> changePassword(String newPassword, String oldPassword) {

        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/" + this.getId() + "/auth/email";
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        JSONObject map = new JSONObject();

        try {
            // The email comes from this user's EMAIL auth node, so that node must already be
            // present. This hits the same endpoint as updateEmail, but sends "newPassword"
            // alongside the old "password".
            map.put("email", getAuthenticators().getAuthenticator(RalrinexAuthNode.AuthType.EMAIL).getEmail());
            map.put("newPassword", newPassword);
            map.put("password", oldPassword);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", map.toString()));

        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.PUT, url, headers, params);
        if (KRestClient.isBatchEnabled()) return null;

        final RalrinexResult<RalrinexUser> ralrinexResult;
        if (!rawResponse.hasError()) {
            Logger.i(TAG, "Change pass response: " + rawResponse.getResult());
            this.parseRestResponse(rawResponse.getResult());
            ralrinexResult = new RalrinexResult<RalrinexUser>(false, this, null);
        } else {
            Logger.e(TAG, "Change pass response: " + rawResponse.getErrorResult().toString());
            ralrinexResult = new RalrinexResult<RalrinexUser>(true, null, rawResponse.getErrorResult());
        }

        return ralrinexResult;
    }

    /**
     * Asynchronously change the current user password
     *
     * @param newPassword new password for the user
     * @param oldPassword old password for the user
     * @param listener Ralrinex Listener containing the method to be executed.
     */
    public void changePasswordAsync(String newPassword, String oldPassword, final RalrinexListener<RalrinexUser> listener) {

        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/" + this.getId() + "/auth/email";
        final ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        JSONObject map = new JSONObject();

        try {
            map.put("email", getAuthenticators().getAuthenticator(RalrinexAuthNode.AuthType.EMAIL).getEmail());
            map.put("newPassword", newPassword);
            map.put("password", oldPassword);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        final ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", map.toString()));

        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.PUT, url, headers, params, new KRestListener() {
                @Override
                public void onComplete(String response) {

                    if (listener != null) {
                        Logger.i(TAG, "changePassword Complete. Response" + response);
                        RalrinexUser.this.parseRestResponse(response);
                        RalrinexResponse<RalrinexUser> ralrinexResponse = new RalrinexResponse<RalrinexUser>(HttpStatus.SC_OK, RalrinexUser.this);
                        listener.onComplete(ralrinexResponse);
                    }

                }

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on changePassword " + error);
                        listener.onError(error);
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                RalrinexError error = new RalrinexError(-1, 3, e.getMessage());
                listener.onError(error);
            }
        }
    }

    /**
     * Reset a user password (use this method if you haven't registered the user before as RalrinexUser object)
     *
     * @param email          Email of the user whose password is reset
     * @param newPassword   New password for the user
     * @param validationCode The code sent to the user's email by requestCode with operationType RESET_PASSWORD
     * @return RalrinexResult with the User
     */
    public static RalrinexResult<RalrinexUser> resetPassword(String email, String newPassword, String validationCode) {

        // Static variant for when no user instance is at hand. The email is passed in explicitly.
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/auth/email/reset";
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        JSONObject map = new JSONObject();

        try {
            map.put("email", email);
            map.put("newPassword", newPassword);
            // This endpoint takes the code under "verificationCode", whereas updateEmail sends
            // "validationCode". Keep each key as its endpoint expects.
            map.put("verificationCode", validationCode);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", map.toString()));

        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.PUT, url, headers, params);
        if (KRestClient.isBatchEnabled()) return null;

        final RalrinexResult<RalrinexUser> ralrinexResult;
        if (!rawResponse.hasError()) {
            Logger.i(TAG, "Reset pass response: " + rawResponse.getResult());
            // No user instance exists in this static call, so the result is a new user built from
            // the response.
            RalrinexUser user = parseRestResponseIntoUser(rawResponse.getResult());
            ralrinexResult = new RalrinexResult<RalrinexUser>(false, user, null);
        } else {
            Logger.e(TAG, "Reset pass response: " + rawResponse.getErrorResult().toString());
            ralrinexResult = new RalrinexResult<RalrinexUser>(true, null, rawResponse.getErrorResult());
        }

        return ralrinexResult;
    }

    /**
     * Asynchronously reset a user password (use this method if you haven't registered the user before as RalrinexUser object)
     *
     * @param email            Email of the user whose password is reset
     * @param newPassword     New password for the user
     * @param validationCode  The code sent to the user's email by requestCode with operationType RESET_PASSWORD
     * @param listener Ralrinex Listener containing the method to be executed.
     */
    public static void resetPasswordAsync(String email, String newPassword, String validationCode, final RalrinexListener<RalrinexUser> listener) {

        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/auth/email/reset";
        final ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        JSONObject map = new JSONObject();

        try {
            map.put("email", email);
            map.put("newPassword", newPassword);
            map.put("verificationCode", validationCode);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        final ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", map.toString()));

        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.PUT, url, headers, params, new KRestListener() {
                @Override
                public void onComplete(String response) {

                    if (listener != null) {
                        Logger.i(TAG, "resetPassword Complete. Response" + response);
                        RalrinexUser user = RalrinexUser.parseRestResponseIntoUser(response);
                        RalrinexResponse<RalrinexUser> ralrinexResponse = new RalrinexResponse<RalrinexUser>(HttpStatus.SC_OK, user);
                        listener.onComplete(ralrinexResponse);
                    }

                }

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on resetPassword " + error);
                        listener.onError(error);
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                RalrinexError error = new RalrinexError(-1, 3, e.getMessage());
                listener.onError(error);
            }
        }
    }

    /**
     * Reset the current user password, you must have previously set the email field of the user
     *
     * @param newPassword   New password for the user
     * @param validationCode The code sent to the user's email by requestCode with operationType RESET_PASSWORD
     * @return RalrinexResult with the User
     */
    public RalrinexResult<RalrinexUser> resetPassword(String newPassword, String validationCode) {

        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/auth/email/reset";
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        JSONObject map = new JSONObject();

        try {
            // The email is read from this user's EMAIL auth node, which must be set before
            // calling.
            map.put("email", getAuthenticators().getAuthenticator(RalrinexAuthNode.AuthType.EMAIL).getEmail());
            map.put("newPassword", newPassword);
            map.put("verificationCode", validationCode);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", map.toString()));

        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.PUT, url, headers, params);
        if (KRestClient.isBatchEnabled()) return null;

        final RalrinexResult<RalrinexUser> ralrinexResult;
        if (!rawResponse.hasError()) {
            Logger.i(TAG, "Reset pass response: " + rawResponse.getResult());
            // The result is a new user built from the response. This object is not modified here,
            // unlike resetPasswordAsync, which parses into this.
            RalrinexUser user = parseRestResponseIntoUser(rawResponse.getResult());
            ralrinexResult = new RalrinexResult<RalrinexUser>(false, user, null);
        } else {
            Logger.e(TAG, "Reset pass response: " + rawResponse.getErrorResult().toString());
            ralrinexResult = new RalrinexResult<RalrinexUser>(true, null, rawResponse.getErrorResult());
        }

        return ralrinexResult;
    }

    /**
     * Asynchronously reset the current user password, you must have previously set the email field of the user
     *
     * @param newPassword     New password for the user
     * @param validationCode  The code sent to the user's email by requestCode with operationType RESET_PASSWORD
     * @param listener Ralrinex Listener containing the method to be executed.
     */
    public void resetPasswordAsync(String newPassword, String validationCode, final RalrinexListener<RalrinexUser> listener) {

        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/auth/email/reset";
        final ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        JSONObject map = new JSONObject();

        try {
            map.put("email", getAuthenticators().getAuthenticator(RalrinexAuthNode.AuthType.EMAIL).getEmail());
            map.put("newPassword", newPassword);
            map.put("verificationCode", validationCode);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        final ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("json", map.toString()));

        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.PUT, url, headers, params, new KRestListener() {
                @Override
                public void onComplete(String response) {

                    if (listener != null) {
                        Logger.i(TAG, "resetPassword Complete. Response" + response);
                        // Unlike the sync resetPassword, this async variant merges the response
                        // into this object.
                        RalrinexUser.this.parseRestResponse(response);
                        RalrinexResponse<RalrinexUser> ralrinexResponse = new RalrinexResponse<RalrinexUser>(HttpStatus.SC_OK, RalrinexUser.this);
                        listener.onComplete(ralrinexResponse);
                    }

                }

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on resetPassword " + error);
                        listener.onError(error);
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                RalrinexError error = new RalrinexError(-1, 3, e.getMessage());
                listener.onError(error);
            }
        }
    }

    /**
     * Get the client third-party token from the user
     *
     * @return String with the access token
     */
    public static RalrinexResult<String> getInternalTokenTwo() {
        // Uses the global user id from Ralrinex rather than any user instance, so this method is
        // static.
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/" + Ralrinex.getUserId() + "/auth/internalTokenTwo";
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        RalrinexResult<String> rawResponse = KRestClient.executeSync(KRestClient.RequestMethod.GET, url, headers, null);
        if (KRestClient.isBatchEnabled()) return null;

        RalrinexResult<String> ralrinexResult;
        if (!rawResponse.hasError()) {
            // The body is not logged here, so the token does not reach the log.
            Logger.i(TAG, "Get internalTokenTwo response received");

            try {
                JSONObject responseObj = new JSONObject(rawResponse.getResult());
                // The response must hold "accessToken". A missing key or malformed body becomes an
                // error with code (0, 0).
                ralrinexResult = new RalrinexResult<String>(false, responseObj.getString("accessToken"), null);
            } catch (Exception e) {
                // Any failure while reading the token becomes an error result instead of an
                // exception.
                ralrinexResult = new RalrinexResult<String>(true, null, new RalrinexError(0, 0, e.getMessage()));
            }
        } else {
            Logger.e(TAG, "Get internalTokenTwo response: " + rawResponse.getErrorResult().toString());
            ralrinexResult = new RalrinexResult<String>(true, null, rawResponse.getErrorResult());
        }

        return ralrinexResult;
    }

    /**
     * Asynchronously get the client third-party token from the user
     *
     * @param listener Ralrinex Listener containing the method to be executed.
     */
    public static void getInternalTokenTwoAsync(final RalrinexListener<String> listener) {
        String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion() + "/users/" + Ralrinex.getUserId() + "/auth/internalTokenTwo";
        final ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);

        try {
            KRestClient.executeAsync(KRestClient.RequestMethod.GET, url, headers, null, new KRestListener() {
                @Override
                public void onComplete(String response) {

                    if (listener != null) {
                        Logger.i(TAG, "updateAppInternalToken Complete.");
                        try {
                            // Same "accessToken" rule as the sync call. A parse failure is
                            // reported through onError rather than thrown.
                            JSONObject responseObj = new JSONObject(response);
                            RalrinexResponse<String> ralrinexResponse = new RalrinexResponse<String>(HttpStatus.SC_OK, responseObj.getString("accessToken"));
                            listener.onComplete(ralrinexResponse);
                        } catch (JSONException e) {
                            Logger.e(TAG, "onError on get internalTokenTwo " + e.getMessage());
                            RalrinexError error = new RalrinexError(0, 0, e.getMessage());
                            listener.onError(error);
                        }

                    }

                }

                @Override
                public void onError(RalrinexError error) {
                    if (listener != null) {
                        Logger.e(TAG, "onError on get internalTokenTwo " + error);
                        listener.onError(error);
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                RalrinexError error = new RalrinexError(-1, 3, e.getMessage());
                listener.onError(error);
            }
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are set.
        return 0;
    }

    /**
     * Writes fields in the fixed order the Parcel constructor reads them back. Any new field must
     * be added at the same position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Null strings are written as empty strings, so a copy rebuilt from the parcel holds ""
        // where the original held null. toJson and the replace calls skip empty names and URLs, so
        // both cases send nothing for that field.
        if (id != null) {
            dest.writeString(id);
        } else {
            dest.writeString("");
        }
        if (fullName != null) {
            dest.writeString(fullName);
        } else {
            dest.writeString("");
        }
        if (avatarUrl != null) {
            dest.writeString(avatarUrl);
        } else {
            dest.writeString("");
        }

        dest.writeLong(createdAt);
        dest.writeLong(updatedAt);

        Bundle customBundle = new Bundle();

        // A null map is written as an empty HashMap. The reader casts the bundle's "map" entry
        // straight to HashMap, so after unparceling customValues is a map rather than null.
        if (this.customValues != null) {
            customBundle.putSerializable("map", this.customValues);
        } else {
            customBundle.putSerializable("map", new HashMap<String, Object>());
        }

        // The custom map bundle is written before the metadata bundle, matching the read order.
        dest.writeBundle(customBundle);

        Bundle metaBundle = new Bundle();

        // Same rule as the custom map. Metadata goes in its own bundle under the same "map" key,
        // so the two bundles must stay separate.
        if (this.metaValues != null) {
            metaBundle.putSerializable("map", this.metaValues);
        } else {
            metaBundle.putSerializable("map", new HashMap<String, Object>());
        }

        dest.writeBundle(metaBundle);

        // Auth data goes last, and the constructor reads it with RalrinexAuthData's class loader.
        dest.writeParcelable(this.authenticators, 0);
    }

    /**
     * Indicates the type of validation code to be sent to the user. It can be:
     * REGISTER_EMAIL: For a new user by his own auth register use
     * ADD_EMAIL: Requested as register_new_email
     * CHANGE_EMAIL: For update the user's email use
     * RESET_PASSWORD: For reset the user's password use
     */
    public enum OperationType {
        /**
         * REGISTER_EMAIL and ADD_EMAIL send the same operation_type to the server.
         */
        REGISTER_EMAIL, CHANGE_EMAIL, ADD_EMAIL, RESET_PASSWORD
    }

}
