package com.ralrinex.org.users;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ralrinex.org.KRestClient;
import com.ralrinex.org.KRestListener;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.Logger;
import com.ralrinex.org.Utils;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session represents the user authenticated on a certain device.
 * 
 * All the REST API requests performed by the user are related to a session token.
 */
public class RalrinexSession implements Parcelable {
	private String userId;
	private String appId;
	private String sessionToken;
	private boolean active;
	
	private static String TAG = "Session";
	
	/**
	 * Empty constructor
	 */
	public RalrinexSession() {
	}
	
	/**
	 * Rebuilds a session from a Parcel in the order writeToParcel wrote it: user id, app id,
	 * token, then the active flag.
	 */
	public RalrinexSession(Parcel in) {
		this.userId = in.readString();
		this.appId = in.readString();
		this.sessionToken = in.readString();
		this.active = (Boolean)in.readSerializable();
	}
	
	/**
	 * The constructor of the Session object.
	 * 
	 * @param userId
	 * @param appId
	 * @param sessionToken
	 */
	public RalrinexSession(String userId, String appId, String sessionToken) {
		super();
		this.userId = userId;
		this.appId = appId;
		this.sessionToken = sessionToken;
	}

	/**
	 * Returns the user id related to the session. 
	 * 
	 * @return User id.
	 */
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	
	/**
	 * Returns the application id related to the session.
	 * 
	 * @return Application id.
	 */
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * Returns the session token. All the rest requests that use session
	 * should use this token.
	 * 
	 * @return Session token.
	 */
	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	/**
	 * Indicates if the session is currently active.
	 * @return True if the session is active.
	 */
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Uses the same four fields as equals, so equal sessions hash alike. 1231 and 1237 are the
	 * values Boolean.hashCode gives for true and false.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (active ? 1231 : 1237);
		result = prime * result + ((appId == null) ? 0 : appId.hashCode());
		result = prime * result
				+ ((sessionToken == null) ? 0 : sessionToken.hashCode());
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		return result;
	}

	/**
	 * Two sessions are equal only when the class, active flag, app id, token and user id all
	 * match, with null equal only to null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RalrinexSession other = (RalrinexSession) obj;
		if (active != other.active)
			return false;
		if (appId == null) {
			if (other.appId != null)
				return false;
		} else if (!appId.equals(other.appId))
			return false;
		if (sessionToken == null) {
			if (other.sessionToken != null)
				return false;
		} else if (!sessionToken.equals(other.sessionToken))
			return false;
		if (userId == null) {
			if (other.userId != null)
				return false;
		} else if (!userId.equals(other.userId))
			return false;
		return true;
	}

	/**
	 * Parses the server response to fill the properties of the current instance.
	 * 
	 * @param response JSON Rest server response.
	 */
	public void parseRestResponse(String response) {
		if (null != response) {
			try {
				JSONObject jsob = new JSONObject(response);

				if (jsob.has("sessionToken")) {
					this.setSessionToken(jsob.getString("sessionToken"));
				}
				if (jsob.has("userId")) {
					this.setUserId(jsob.getString("userId"));
				}
				if (jsob.has("appId")) {
					this.setAppId(jsob.getString("appId"));
				}
				// The value is read as text and is true only for "true" in any letter case; any
				// other value sets false.
				if (jsob.has("active")) {
					this.setActive(Boolean
							.valueOf(jsob.getString("active")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Null fields are left out of the text; the active flag is always printed.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RalrinexSession [");
		builder.append(userId != null ? "userId=" + userId + ", " : "");
		builder.append(appId != null ? "appId=" + appId + ", " : "");
		builder.append(sessionToken != null ? "sessionToken=" + sessionToken
				+ ", " : "");
		builder.append("active=");
		builder.append(active);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * It creates a user session. The Session created with this 
	 * synchronous operation becomes the active Session on the current SDK. 
	 * All the subsequent request performed via the SDK are executed using the 
	 * credentials of this users.
	 * 
	 * IMPORTANT: A synchronous call does a network request when it is executed
	 * and it may block the main thread.
	 * 
	 * @param email Email or the email of the user.
	 * @param password User password.
	 * @return Result of the operation including the Session generated by the server.
	 */
	public static RalrinexResult<RalrinexSession> openByEmail(String email, String password) {
		// The credentials travel as one JSON string in a form field named "json".
		JSONObject map = new JSONObject();
		try {
			map.put("email", email);
			map.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
			return new RalrinexResult<RalrinexSession>(true, null, 
					new RalrinexError(-1, 3, e.getMessage()));
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));
		return login(RalrinexAuthNode.AuthType.EMAIL, params);
	}
	
	/**
	 * It creates an user session. The Session created with this 
	 * asynchronous operation becomes the active Session on the current SDK. 
	 * All the subsequent request performed via the SDK are executed using the 
	 * credentials of this Ralrinex user.
	 * 
	 * A RalrinexListener must be passed to this operation in order to get a 
	 * callback when the network operation is completed.
	 * 
	 * @param email Email or the email of the user.
	 * @param password User password.
	 * @param listener Listener to receive the callback of the operation response.
	 */
	public static void openByEmailAsync(String email, String password, 
			final RalrinexListener<RalrinexSession> listener) {
		JSONObject map = new JSONObject();
		try {
			map.put("email", email);
			map.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onError(new RalrinexError(-1, 3, e.getMessage()));
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));
		loginAsync(RalrinexAuthNode.AuthType.EMAIL, params, listener);
	}
	
	/**
	 * Shared by all synchronous logins. The auth type picks the last path segment, for example
	 * "/session/email" for EMAIL; a type not listed leaves the URL ending in "/session/".
	 */
	private static RalrinexResult<RalrinexSession> login(RalrinexAuthNode.AuthType authType, ArrayList<NameValuePair> params) {
		
		String url = Ralrinex.getEnvironment() + "/"
				+ Ralrinex.getServerVersion() + "/session/";
		
		switch (authType) {
		case EMAIL:
			url += "email";
			break;
		case FACEBOOK:
			url += "facebook";
			break;
		case INTERNAL_TOKEN:
			url += "internalToken";
			break;
		case INTERNAL_TOKEN_TWO:
			url += "internalTokenTwo";
			break;
		default:
			break;
		}
		
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(false, false);
		
		RalrinexResult<String> rawResponse = KRestClient.executeSync(
				KRestClient.RequestMethod.POST, url, headers, params);
		
		// In batch mode the caller gets null instead of a result, so callers must null-check
		// before use.
		if (KRestClient.isBatchEnabled()) {
			return null;
		}
		if (!rawResponse.hasError()) {
			Logger.i(TAG, rawResponse.getResult());
			RalrinexSession session = new RalrinexSession();
			session.parseRestResponse(rawResponse.getResult());
			// The parsed token and user id replace the SDK's current session. If the response
			// lacked either key, null is stored in its place.
			Ralrinex.setUserSession(session.getSessionToken());
			Ralrinex.setUserId(session.getUserId());
			return new RalrinexResult<RalrinexSession>(false, session, null);
		} else {
			Logger.e(TAG, rawResponse.getErrorResult().toString());
			return new RalrinexResult<RalrinexSession>(true, null, rawResponse.getErrorResult());
		}
	}
	
	/**
	 * Asynchronous twin of login with the same URL rules. Errors thrown while starting the request
	 * are reported as a RalrinexError, but only when a listener is given.
	 */
	private static void loginAsync(RalrinexAuthNode.AuthType authType, ArrayList<NameValuePair> params, 
			final RalrinexListener<RalrinexSession> listener) {
		
		String url = Ralrinex.getEnvironment() + "/"
				+ Ralrinex.getServerVersion() + "/session/";
		switch (authType) {
		case EMAIL:
			url += "email";
			break;
		case FACEBOOK:
			url += "facebook";
			break;
		case INTERNAL_TOKEN:
			url += "internalToken";
			break;
		case INTERNAL_TOKEN_TWO:
			url += "internalTokenTwo";
			break;
		default:
			break;
		}
		
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(false, false);
		
		try {
			KRestClient.executeAsync(KRestClient.RequestMethod.POST, url, headers, params, 
					new KRestListener() {

				@Override
				public void onComplete(String response) {
					// With a null listener the response is dropped entirely: the session is not
					// parsed and the SDK's user session and user id are left unchanged.
					if (null != listener) {
						Logger.i(TAG, "login Complete. " +
								"Response" + response);
						RalrinexSession session = new RalrinexSession();
						session.parseRestResponse(response);
						// The SDK state is overwritten with whatever the response held; if the
						// response had no sessionToken or userId, null is stored.
						Ralrinex.setUserSession(session.getSessionToken());
						Ralrinex.setUserId(session.getUserId());
						listener.onComplete(new RalrinexResponse<RalrinexSession>(
								HttpStatus.SC_OK, session));
					}
				}

				@Override
				public void onError(RalrinexError e) {
					if (null != listener) {
						Logger.e(TAG, "onError on login " + e);
						listener.onError(e);
					}
				}
			});
		} catch (Exception e) {
			if (null != listener) {
				listener.onError(new RalrinexError(-1, 3, e.getMessage()));
			}
		}
		
	}
	
	/**
	 * It opens a session related to a Facebook user. The Session created with this 
	 * synchronous operation becomes the active Session on the current SDK. 
	 * All the subsequent request performed via the SDK are executed using the 
	 * credentials of this ralrinex user.
	 * 
	 * IMPORTANT: A synchronous call does a network request when it is executed
	 * and it may block the main thread.
	 * 
	 * @param facebookId Facebook user id.
	 * @param facebookToken Facebook client/private token.
	 * @return Result of the operation including the Session generated by the server.
	 */
	public static RalrinexResult<RalrinexSession> openByFacebook(String facebookId, 
			String facebookToken) {

		// Facebook credentials are sent under the keys "uid" and "accessToken".
		JSONObject map = new JSONObject();
		try {
			map.put("uid", facebookId);
			map.put("accessToken", facebookToken);
		} catch (JSONException e) {
			e.printStackTrace();
			return new RalrinexResult<RalrinexSession>(true, null, 
					new RalrinexError(-1, 3, e.getMessage()));
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));
		return login(RalrinexAuthNode.AuthType.FACEBOOK, params);
	}
	
	/**
	 * It opens a session related to a Facebook user. The Session created with this 
	 * asynchronous operation becomes the active Session on the current SDK. 
	 * All the subsequent request performed via the SDK are executed using the 
	 * credentials of this Ralrinex user.
	 * 
	 * A RalrinexListener must be passed to this operation in order to get a 
	 * callback when the network operation is completed.
	 * 
	 * @param facebookId Facebook user id.
	 * @param facebookToken Facebook client/private token.
	 * @param listener Listener to receive the callback of the operation response.
	 */
	public static void openByFacebookAsync(final String facebookId, 
			final String facebookToken, final RalrinexListener<RalrinexSession> listener) {
		JSONObject map = new JSONObject();
		try {
			map.put("uid", facebookId);
			map.put("accessToken", facebookToken);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onError(new RalrinexError(-1, 3, e.getMessage()));
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));
		loginAsync(RalrinexAuthNode.AuthType.FACEBOOK, params, listener);
	}
	
	/**
	 * It opens a session related to a Ralrinex Cloud user. The Session created with 
	 * this synchronous operation becomes the active Session on the current SDK.
	 * 
	 * IMPORTANT: A synchronous call does a network request when it is executed
	 * and it may block the main thread.
	 * 
	 * @param internalToken Ralrinex Cloud internal token.
	 * @param userId User id.
	 * @return Result of the operation including the Session generated by the server.
	 */
	public static RalrinexResult<RalrinexSession> openByInternalToken(
			String internalToken, String userId) {

		// Both values must pass Utils.isValidString; otherwise an error is returned and no request
		// is made.
		JSONObject map = new JSONObject();
		try {
			if(Utils.isValidString(internalToken) && 
					Utils.isValidString(userId)) {
				map.put("accessToken", internalToken);
				map.put("userId", userId);
			} else {
				return new RalrinexResult<RalrinexSession>(true, null, new RalrinexError(
						-1, 3, 
						"No internal token or valid user."));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return new RalrinexResult<RalrinexSession>(true, null, 
					new RalrinexError(-1, 3, e.getMessage()));
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));
		// Only the key names are logged, not their values.
		Logger.v(TAG, "login PARAMS JSON " + map.names());
		return login(RalrinexAuthNode.AuthType.INTERNAL_TOKEN, params);
	}
	
	/**
	 * It opens a session related to a Ralrinex Cloud user. The Session created with 
	 * this asynchronous operation becomes the active Session on the current SDK.
	 * 
	 * A RalrinexListener must be passed to this operation in order to get a 
	 * callback when the network operation is completed.
	 * 
	 * @param internalToken Ralrinex Cloud internal token.
	 * @param userId User id.
	 * @param listener Listener to receive the callback of the operation response.
	 */
	public static void openByInternalTokenAsync(final String internalToken, final String userId, 
			final RalrinexListener<RalrinexSession> listener) {
		// Both values must pass Utils.isValidString; otherwise the listener gets an error and no
		// request is made.
		JSONObject map = new JSONObject();
		try {
			if(Utils.isValidString(internalToken) && Utils.isValidString(userId)) {
				map.put("accessToken", internalToken);
				map.put("userId", userId);
			} else {
				listener.onError(new RalrinexError(-1, 3, 
						"No internal token or valid user."));
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onError(new RalrinexError(-1, 3, e.getMessage()));
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));
		Logger.v(TAG, "login PARAMS JSON " + map.names());
		loginAsync(RalrinexAuthNode.AuthType.INTERNAL_TOKEN, params, listener);
	}
	
	/**
	 * It opens a session related to a Ralrinex Cloud user. The Session created with 
	 * this synchronous operation becomes the active Session on the current SDK.
	 * 
	 * This type of login does not require a userId.
	 * 
	 * IMPORTANT: A synchronous call does a network request when it is executed
	 * and it may block the main thread.
	 * 
	 * @param internalTokenTwo Ralrinex Cloud internal token.
	 * @return Result of the operation including the Session generated by the server.
	 */
	public static RalrinexResult<RalrinexSession> openByInternalTokenTwo(String internalTokenTwo) {

		// The token must pass Utils.isValidString before any request is made; unlike
		// openByInternalToken, no user id is sent.
		JSONObject map = new JSONObject();
		try {
			if(Utils.isValidString(internalTokenTwo)) {
				map.put("accessToken", internalTokenTwo);
			} else {
				return new RalrinexResult<RalrinexSession>(true, null, new RalrinexError(
						-1, 3, 
						"Invalid internal token value"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return new RalrinexResult<RalrinexSession>(true, null, 
					new RalrinexError(-1, 3, e.getMessage()));
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));
		Logger.v(TAG, "login by internal token two PARAMS JSON " + map.names());
		return login(RalrinexAuthNode.AuthType.INTERNAL_TOKEN_TWO, params);
	}
	
	/**
	 * It opens a session related to a Ralrinex Cloud user. The Session created with 
	 * this asynchronous operation becomes the active Session on the current SDK.
	 * 
	 * A RalrinexListener must be passed to this operation in order to get a 
	 * callback when the network operation is completed.
	 * 
	 * This type of login does not require a userId.
	 * 
	 * @param internalTokenTwo Ralrinex Cloud internal token.
	 * @param listener Listener to receive the callback of the operation response.
	 */
	public static void openByInternalTokenTwoAsync(String internalTokenTwo, 
			RalrinexListener<RalrinexSession> listener) {
		// An invalid token is reported through the listener and the method returns without a
		// request.
		JSONObject map = new JSONObject();
		try {
			if(Utils.isValidString(internalTokenTwo)) {
				map.put("accessToken", internalTokenTwo);
			} else {
				listener.onError(new RalrinexError(-1, 3, "Invalid internal token."));
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onError(new RalrinexError(-1, 3, e.getMessage()));
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", map.toString()));
		Logger.v(TAG, "login by internal token two PARAMS JSON " + map.names());
		loginAsync(RalrinexAuthNode.AuthType.INTERNAL_TOKEN_TWO, params, listener);
	}
	
	/**
	 * Logouts the current active Session.
	 * 
	 * IMPORTANT: A synchronous call does a network request when it is executed
	 * and it may block the main thread.
	 * 
	 * @return A result returning "OK" String when the user is logged out.
	 */
	public static RalrinexResult<String> close() {
		// The same session path as login with no suffix, sent as a DELETE.
		String url = Ralrinex.getEnvironment() + "/"
				+ Ralrinex.getServerVersion() + "/session/";
		Logger.v(TAG, "URL " + url);
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
		Logger.v(TAG, "close HEADER " + headers.toString());

		RalrinexResult<String> rawResponse = KRestClient.executeSync(
				KRestClient.RequestMethod.DELETE, url, headers, null);

		if (KRestClient.isBatchEnabled()) {
			return null;
		}
		// On success the result is always the string "OK", whatever body the server sent.
		if (!rawResponse.hasError()) {
			Logger.i(TAG, "Close session response: " + rawResponse.getResult());
			return new RalrinexResult<String>(false, "OK", null);
		} else {
			Logger.e(TAG,
					"Close session response: "
							+ rawResponse.getErrorResult().toString());
			return new RalrinexResult<String>(true, null, rawResponse.getErrorResult());
		}
	}
	
	/**
	 * Logouts the current active Session asynchronously.
	 * 
	 * A RalrinexListener must be passed to this operation in order to get a 
	 * callback when the network operation is completed.
	 * 
	 * @param listener Listener to receive the callback of the operation response.
	 */
	public static void closeAsync(final RalrinexListener<String> listener) {
		String url = Ralrinex.getEnvironment() + "/"
				+ Ralrinex.getServerVersion() + "/session/";
		Logger.v(TAG, "URL " + url);
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
		Logger.v(TAG, "close HEADER " + headers.toString());

		try {
			KRestClient.executeAsync(KRestClient.RequestMethod.DELETE, url, headers,
					null, new KRestListener() {

				@Override
				public void onComplete(String response) {
					Logger.i(TAG, "close Complete. " +
							"Response" + response);
					// Reported with status 204 and "OK", while the async logins report 200.
					listener.onComplete(new RalrinexResponse<String>(
							HttpStatus.SC_NO_CONTENT, "OK"));
				}

				@Override
				public void onError(RalrinexError e) {
					Logger.e(TAG, "onError on close " + e);
					listener.onError(e);
				}
			});
		} catch (Exception e) {
			listener.onError(new RalrinexError(-1, 3, e.getMessage()));
		}
	}

	/**
	 * Returns the session related to the given session token, which is set
	 * as the user session of the SDK before the request.
	 * 
	 * IMPORTANT: A synchronous call does a network request when it is executed
	 * and it may block the main thread.
	 * 
	 * @param sessionToken Session token.
	 * @return Result of the operation including the Session returned by the server.
	 */
	public static RalrinexResult<RalrinexSession> getSession(String sessionToken) {
		String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion()
				+ "/session";

		// The given token becomes the SDK session before the headers are built, so the request is
		// made with it. It stays set even if the request fails or the returned session is
		// inactive.
		Ralrinex.setUserSession(sessionToken);
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, true);

		RalrinexResult<String> rawResponse = KRestClient.executeSync(
				KRestClient.RequestMethod.GET, url, headers, null);

		if (KRestClient.isBatchEnabled()) {
			return null;
		}
		if (!rawResponse.hasError()) {
			Logger.i(TAG,
					"Get session response: " + rawResponse.getResult());
			RalrinexSession session = new RalrinexSession();
			session.parseRestResponse(rawResponse.getResult());
			// Server values replace the SDK state only for an active session; an inactive one is
			// still returned to the caller.
			if (session.isActive()) {
				Ralrinex.setUserSession(session.getSessionToken());
				Ralrinex.setUserId(session.getUserId());
			} else {
				Log.w(TAG, "Current session is not active!!");
			}
			return new RalrinexResult<RalrinexSession>(false, session, null);
		} else {
			Logger.e(TAG,
					"Get session response: "
							+ rawResponse.getErrorResult().toString());
			return new RalrinexResult<RalrinexSession>(true, null, rawResponse.getErrorResult());
		}
	}
	
	/**
	 * Returns asynchronously the session related to the given session token,
	 * which is set as the user session of the SDK before the request.
	 * 
	 * A RalrinexListener must be passed to this operation in order to get a 
	 * callback when the network operation is completed.
	 * 
	 * @param sessionToken Session token.
	 * @param listener Listener to receive the callback of the operation response.
	 */
	public static void getSessionAsync(String sessionToken, 
			final RalrinexListener<RalrinexSession> listener) {
		String url = Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion()
				+ "/session";

		// Same as getSession: the token is installed before headers are built and stays set
		// whatever the outcome.
		Ralrinex.setUserSession(sessionToken);
		ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, true);

		try {
			KRestClient.executeAsync(KRestClient.RequestMethod.GET, url, headers,
					null, new KRestListener() {

				@Override
				public void onComplete(String response) {
					if (null != listener) {
						Logger.i(TAG, "getToken Complete. " +
								"Response: " + response);
						RalrinexSession session = new RalrinexSession();
						session.parseRestResponse(response);
						// Only an active session updates the SDK state; the listener gets the
						// parsed session either way.
						if (session.isActive()) {
							Ralrinex.setUserSession(session.getSessionToken());
							Ralrinex.setUserId(session.getUserId());
						} else {
							Log.w(TAG, "Current session is not active!!");
						}
						listener.onComplete(new RalrinexResponse<RalrinexSession>(
								HttpStatus.SC_OK, session));
					}
				}

				@Override
				public void onError(RalrinexError e) {
					if (null != listener) {
						Logger.e(TAG, "onError on getToken " + e);
						listener.onError(e);
					}
				}
			});
		} catch (Exception e) {
			if (null != listener) {
				listener.onError(new RalrinexError(-1, 3, e.getMessage()));
			}
		}

	}

	/**
	 * Required by Parcelable so Android can rebuild sessions from a Parcel.
	 */
	public static final Parcelable.Creator<RalrinexSession> CREATOR = new Parcelable.Creator<RalrinexSession>() {
		@Override
		public RalrinexSession createFromParcel(Parcel in) {
			return new RalrinexSession(in);
		}

		@Override
		public RalrinexSession[] newArray(int size) {
			return new RalrinexSession[size];
		}
	};

	/**
	 * 0 means the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Each string field is written in a fixed order (user id, app id, token) that the Parcel
	 * constructor reads back in the same order, so both must change together. A null field is
	 * written as an empty string, so it comes back as "" rather than null, and the copy then
	 * differs in equals and hashCode.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null strings are written as empty strings
		if (getUserId() != null)
			dest.writeString(getUserId());
		else
			dest.writeString("");

		if (getAppId() != null)
			dest.writeString(getAppId());
		else
			dest.writeString("");

		if (getSessionToken() != null)
			dest.writeString(getSessionToken());
		else
			dest.writeString("");

		dest.writeSerializable(Boolean.valueOf(isActive()));
	}

}
