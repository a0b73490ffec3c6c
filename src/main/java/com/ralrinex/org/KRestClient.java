package com.ralrinex.org;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralrinex.org.batch.RalrinexRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;

/**
 * Class that represents HTTP requests.
 * <br>
 * The {@link #executeSync(RequestMethod, String, ArrayList, ArrayList) executeSync}
 * method blocks the calling thread until the response is received.
 * The {@link #executeAsync(RequestMethod, String, ArrayList, ArrayList, KRestListener) executeAsync}
 * method runs the request on a new thread and delivers the result to a listener.
 * <br>
 */
public class KRestClient {
	/**
	 * This class's TAG
	 */
	private static final String TAG = "KRestClient";
	/**
	 * Enum with various HTTP Verbs available on the SDK
	 */
	public enum RequestMethod {
		/**
		 * GET Verb
		 */
		GET, 
		/**
		 * POST Verb
		 */
		POST, 
		/**
		 * PUT Verb
		 */
		PUT, 
		/**
		 * DELETE Verb
		 */
		DELETE
	}
	
	/**
	 * Number of retries registered.
	 */
	private static int retryCount = 0;
	/**
	 * ArrayList to store all the Request that are being performed on a Batch State.
	 */
	private static ArrayList<RalrinexRequest> requestsBuffer = new ArrayList<RalrinexRequest>();
	/**
	 * Flag that determinates is the SDK is on Batch State, in which each request is 
	 * stored inside an ArrayList to later be executed when a Thread asks for it.
	 */
	private static boolean batch=false;
	/**
	 * Method that executes this request on Async state, returning the 
	 * response received from the server in the callback. This request should be used 
	 * inside the main Thread, since the operation will happen inside a new created Thread, 
	 * but the callback will return in the main Thread flow.
	 * 
	 * @param method HTTP Method used to perform the call to the server.<br>
	 * {@link RequestMethod}
	 * @param url Base url of the request.
	 * @param headers ArrayList of NameValuePairs, <br>
	 * which corresponds to the HTTP Headers that need to be sent to the Server.
	 * @param params ArrayList of NameValuePairs, <br>
	 * which corresponds to the HTTP Params that need to be sent to the Server.
	 * @param listener {@link KRestListener} callback called once the response is received. 
	 * 
	 * @throws Exception
	 */
	public static void executeAsync(final RequestMethod method, final String url, final ArrayList<NameValuePair> headers, 
			final ArrayList<NameValuePair> params, final KRestListener listener) 	throws Exception{
		// Logging sits in a try so that null headers or params, which make the for-each throw, do
		// not stop the request. Header values are not logged, param values are.
		try{
			Logger.i(TAG, "URL: " + method + " " + url);
			for(NameValuePair header: headers){
				Logger.i(TAG, "HEADERS: " + header.getName());
			}
			for(NameValuePair param: params){
				Logger.i(TAG, "PARAMS: " + param.getName() + ": " + param.getValue());
			}
		}catch(Exception e){

		}
		final Handler handler = new Handler(Looper.getMainLooper()){
			public void handleMessage(Message msg) {
				// These Bundle keys must match the ones written in serverConnection and
				// sendErrorToHandler. The handler is bound to the main looper, so the listener
				// always runs on the main thread, whichever thread sent the message.
				if (!msg.getData().getBoolean("hasError")) {
					listener.onComplete(msg.getData().getString("response"));
				}else{
					RalrinexError e=new RalrinexError(msg.getData().getInt("statusCode"), msg.getData().getString("statusReason"), msg.getData().getInt("subCode"), msg.getData().getString("exception"), msg.getData().getString("description"), msg.getData().getString("message"), msg.getData().getString("other"));
					listener.onError(e);
				}
			}
		};
		// In batch mode nothing is sent. The request is stored, and the listener is told it
		// completed with an empty string.
		if(batch){
			RalrinexRequest req=new RalrinexRequest(method, url, headers, params);
			if(requestsBuffer==null){
				requestsBuffer=new ArrayList<RalrinexRequest>();
			}
			requestsBuffer.add(req);
			Logger.i(TAG, method.name()+" Request was stored");
			listener.onComplete("");
		}else{
			//Execute request on a new thread
			Thread thread = new Thread() {
				public void run() {
					HttpUriRequest request = null;
					switch (method) {
					case GET:
						// add parameters
						String combinedParams = "";
						// Null params give no query string. An empty list leaves a bare "?" on the
						// url. Only values are URL-encoded, names go in as they are. For [a=1,
						// b="x y"] the suffix is "?a=1&b=x+y".
						if (params != null) {
							combinedParams += "?";
							for (NameValuePair p : params) {
								String paramString = "";
								try {
									paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
								} catch (UnsupportedEncodingException e) {

									e.printStackTrace();
								}
								// A length over 1 means a pair already follows the "?", so later
								// pairs need "&". If encoding failed, paramString stays "".
								if (combinedParams.length() > 1) {
									combinedParams += "&" + paramString;
								} else {
									combinedParams += paramString;
								}
							}
						}
						request = new HttpGet(url + combinedParams);
						break;
					case POST:
						request = new HttpPost(url);
						break;
					case PUT:
						request = new HttpPut(url);
						break;
					case DELETE:
						request = new HttpDelete(url);
						break;
					}

					// add headers
					if (headers != null) {
						for (NameValuePair h : headers) {
							request.addHeader(h.getName(), h.getValue());
						}
					}
					// the value of the first param is sent as the request body
					if (params != null && !params.isEmpty() && method != RequestMethod.GET) {
						try {
							StringEntity se = new StringEntity(params.get(0).getValue(),"UTF-8");
							((HttpEntityEnclosingRequestBase)request).setEntity(se);
						}
						catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					executeRequest(handler, request,url);
				}};
				thread.start();
		}
	}

	/**
	 * Method that executes this request on Sync state, returning the 
	 * response received from the server in a predefined {@link RalrinexResult}
	 * object. This request should not be used inside of the main Thread flow, 
	 * since the operation will block the execution of that Thread.
	 * 
	 * @param method HTTP Method used to perform the call to the server.<br>
	 * {@link RequestMethod}
	 * @param url Base url of the request.
	 * @param headers ArrayList of NameValuePairs, <br>
	 * which corresponds to the HTTP Headers that need to be sent to the Server.
	 * @param params ArrayList of NameValuePairs, <br>
	 * which corresponds to the HTTP Params that need to be sent to the Server.
	 * @return RalrinexResult with the String received from the server, or null
	 * if the request was stored on a Batch state. <br>
	 * {@link RalrinexResult} <br> {@link RalrinexError}
	 */
	public static RalrinexResult<String> executeSync(final RequestMethod method, final String url, final ArrayList<NameValuePair> headers, 
			final ArrayList<NameValuePair> params) {
		// Same logging rule as executeAsync: failures here are swallowed.
		try{
			Logger.i(TAG, "URL: " + method + " " + url);
			for(NameValuePair header: headers){
				Logger.i(TAG, "HEADERS: " + header.getName());
			}
			for(NameValuePair param: params){
				Logger.i(TAG, "PARAMS: " + param.getName() + ": " + param.getValue());
			}
		}catch(Exception e){

		}
		if(batch){
			RalrinexRequest req=new RalrinexRequest(method, url, headers, params);
			if(requestsBuffer==null){
				requestsBuffer=new ArrayList<RalrinexRequest>();
			}
			requestsBuffer.add(req);
			Logger.i(TAG, method.name()+" Request was stored");
			// In batch mode the caller gets null instead of a result.
			return null;
		}else{
			HttpUriRequest request = null;
			switch (method) {
			case GET:
				// add parameters
				String combinedParams = "";
				if (params != null) {
					combinedParams += "?";
					for (NameValuePair p : params) {
						String paramString = "";
						try {
							paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
						} catch (UnsupportedEncodingException e) {

							e.printStackTrace();
						}
						if (combinedParams.length() > 1) {
							combinedParams += "&" + paramString;
						} else {
							combinedParams += paramString;
						}
					}
				}
				request = new HttpGet(url + combinedParams);
				break;
			case POST:
				request = new HttpPost(url);
				break;
			case PUT:
				request = new HttpPut(url);
				break;
			case DELETE:
				request = new HttpDelete(url);
				break;
			}

			// add headers
			if (headers != null) {
				for (NameValuePair h : headers) {
					request.addHeader(h.getName(), h.getValue());
				}
			}
			// the value of the first param is sent as the request body
			if (params != null && !params.isEmpty() && method != RequestMethod.GET) {
				try {
					StringEntity se = new StringEntity(params.get(0).getValue(),"UTF-8");
					((HttpEntityEnclosingRequestBase) request).setEntity(se);
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			return executeRequest(null, request, url);
		}
	}
	
	/**
	 * Method to upload a file to the server. This request uploads
	 * using a PUT method, therefore the server should know the file
	 * that it is going to receive.
	 * <br>
	 * This request should not be used inside of the main Thread flow, 
	 * since the operation will block the execution of that Thread.
	 * 
	 * @param file File to be sent.
	 * @param url Url the file is uploaded to.
	 * @param headers ArrayList of NameValuePairs, <br>
	 * which corresponds to the HTTP Headers that need to be sent to the Server.
	 * @return RalrinexResult with the String received from the server. <br>
	 * {@link RalrinexResult} <br> {@link RalrinexError}
	 * @throws Exception
	 */
	public static RalrinexResult<String> uploadFileSync(final File file, final String url, final ArrayList<NameValuePair> headers) throws Exception{
		HttpPut request = new HttpPut(url);
		if (headers != null) {
			for (NameValuePair h : headers) {
				request.addHeader(h.getName(), h.getValue());
			}
		}
		try {
			// The content length is the file size. The MIME type is guessed from the file name and
			// left unset when unknown.
			InputStreamEntity entity = new InputStreamEntity(new FileInputStream(file), file.length());
			String mime = URLConnection.guessContentTypeFromName(file.getName());
			if (mime != null) {
				entity.setContentType(mime);
			}
			request.setEntity(entity);
			return executeRequest(null, request, url);
		} catch (FileNotFoundException e) {
			// A missing file sends no request and yields status -1, subcode -1 with the exception
			// message.
			RalrinexError error = new RalrinexError(-1, -1, e.getMessage());
			return new RalrinexResult<String>(true, null, error);
		}
	}
	/**
	 * Method to upload a file to the server. This request uploads
	 * using a PUT method, therefore the server should know the file
	 * that it is going to receive.
	 * <br>
	 * This request should be used inside of the main Thread flow, 
	 * since the operation will occur inside a new Thread created from this method.
	 * 
	 * @param file File to be sent.
	 * @param url Url the file is uploaded to.
	 * @param headers ArrayList of NameValuePairs, <br>
	 * which corresponds to the HTTP Headers that need to be sent to the Server.
	 * @param listener {@link KRestListener} callback called once the response is received. 
	 * @throws Exception
	 */
	public static void uploadFileAsync(final File file, final String url, final ArrayList<NameValuePair> headers, final KRestListener listener) throws Exception{
		final Handler handler = new Handler(Looper.getMainLooper()){
			public void handleMessage(Message msg) {
				if (!msg.getData().getBoolean("hasError")) {
					listener.onComplete(msg.getData().getString("response"));
				}else{
					// Only status code, subcode and message are passed on. The other Bundle fields
					// are ignored here.
					RalrinexError e=new RalrinexError(msg.getData().getInt("statusCode"), msg.getData().getInt("subCode"),msg.getData().getString("message"));
					listener.onError(e);
				}
			}
		};
		// Execute request on a new thread
		Thread thread = new Thread() {
			public void run() {
				HttpPut request = new HttpPut(url);
				if (headers != null) {
					for (NameValuePair h : headers) {
						request.addHeader(h.getName(), h.getValue());
					}
				}
				try {
					// Same entity rules as uploadFileSync.
					InputStreamEntity entity = new InputStreamEntity(new FileInputStream(file), file.length());
					String mime = URLConnection.guessContentTypeFromName(file.getName());
					if (mime != null) {
						entity.setContentType(mime);
					}
					request.setEntity(entity);
					executeRequest(handler, request,url);
				} catch (FileNotFoundException e) {
					RalrinexError error = new RalrinexError(-1, -1, e.getMessage());
					// A missing file is reported through the handler, so the listener runs on the
					// main thread.
					sendErrorToHandler(handler, error.getStatusCode(), "", error.getSubcode(), "", "", error.getMessage(), "");
				}
			}
		};
		thread.start();
	}

	/**
	 * HTTP Call is made from this method. It first checks if there's 
	 * an Internet Connection available, waiting the configured retry intervals
	 * otherwise. On a Sync way (if no Handler passed)
	 * it returns a RalrinexResult with a valid response, or with a Error; on Async
	 * all response will be passed to the Handler.
	 * 
	 * @param handler Handler receiving the response, or null for a Sync call.
	 * @param request Request to execute.
	 * @param url Url of the request.
	 * @return the result on a Sync call, null otherwise.
	 */
	private static RalrinexResult<String> executeRequest(Handler	handler, HttpUriRequest request, String url) {
		
		
		// A new client is built for each request, with connect and socket timeouts read from
		// Ralrinex at call time.
		HttpParams httpParameters = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, Ralrinex.getConnectionTimeout());
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, Ralrinex.getSocketTimeout());

		HttpClient client = new DefaultHttpClient(httpParameters);
		// Reset per request because serverConnection indexes the retry intervals with this counter
		// on timeouts, so each request starts from the first interval.
		retryCount=0;
		// When offline, each retry interval is slept in order and connectivity is checked again
		// after it; the request is sent the first time the device is online. With intervals {1000,
		// 2000} the thread waits 1 s, checks, waits 2 s, checks, then reports "Connection Error"
		// with subcode 1.
		if (!Utils.isOnlineNoToast(Ralrinex.getContext())) {
			try {
				long[] retry = Ralrinex.getRetryIntervals();
				if (retry.length > 0) {
					boolean error=true;
					for(int i=0;i<retry.length;i++){
						Thread.sleep(retry[i]);
						Logger.v(TAG, "waits" + retry[i]+ "miliseconds");
						if(!Utils.isOnlineNoToast(Ralrinex.getContext())){
							continue;
						}else{
							if (handler == null) {
								return serverConnection(null, client, request);
							} else {
								// Async sets error to false and breaks so that no connection error
								// is sent after the handler already got the server's answer.
								serverConnection(handler, client, request);
								error=false;
								break;
							}

						}
					}
					if (error) {
						if (handler != null) {
							sendErrorToHandler(handler, -1,"",1,"","","Connection Error","");
						} else {
							return new RalrinexResult<String>(true,null,new RalrinexError(-1, -1,"Connection Error"));
						}
					}
					// The async path returns null because its result goes to the handler.
					return null;
				}else{
					if (handler != null) {
						sendErrorToHandler(handler, -1,"",1,"","","Connection Error","");
					} else {
						return new RalrinexResult<String>(true,null,new RalrinexError(-1, -1,"Connection Error"));
					}
					return null;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				if (handler != null) {
					// An interrupt while waiting gives the handler subcode 2. A sync caller gets
					// the generic connection error instead.
					sendErrorToHandler(handler, -1,"",2,e.getMessage(),"",e.getMessage(),"");

				} else {
					return new RalrinexResult<String>(true,null,new RalrinexError(-1, -1,"Connection Error"));
				}
			}

		}
		else{
			//Execute if are internet connection
			if(handler==null){
				return serverConnection(null,client,request);
			}else{
				serverConnection(handler,client,request);
				return null;
			}
		}
		// Reached only when an async wait was interrupted.
		return null;
	}

	private static void sendErrorToHandler(Handler handler,int statusCode, String statusReason, int subCode, String exception, String description,String message, String other){
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("statusCode", statusCode);
		bundle.putInt("subCode", subCode);
		bundle.putString("message", message);
		bundle.putString("description", description);
		bundle.putString("statusReason", statusReason);
		bundle.putString("exception", exception);
		bundle.putBoolean("hasError", true);
		bundle.putString("other", other);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	private static RalrinexResult<String> serverConnection(
			final Handler handler, HttpClient client, HttpUriRequest request) {
		try {
			HttpResponse httpResponse = client.execute(request);
			// Status and body are kept per call, so concurrent requests do not mix them up.
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			HttpEntity entity = httpResponse.getEntity();
			boolean zipped = false;
			Header[] heads = httpResponse.getAllHeaders();
			for (Header header : heads) {
				// The header name and value must match exactly, case included. Any other spelling
				// is read as uncompressed text.
				if (header.getName().equals("Content-Encoding") && header.getValue().equals("gzip")) {
					zipped = true;
				}
			}
			String errorBody, response;
			// Only 2xx is success. Any other status has its body parsed as a JSON error.
			if (responseCode >= 200 && responseCode <= 299) {
				Message message=new Message();
				Bundle bundle = new Bundle();
				if(entity!=null){
					if (zipped){
						GZIPInputStream instream = new GZIPInputStream(entity.getContent());
						response = convertGZIPStreamToString(instream);
						instream.close();
					} else {
						response = convertStreamToString(entity.getContent());
					}
				}else{
					// With no entity the response text is the status code itself, e.g. "204".
					response = String.valueOf(responseCode);
				}

				bundle.putString("response", response);
				bundle.putBoolean("hasError", false);
				message.setData(bundle);
				if (handler == null) {
					return new RalrinexResult<String>(false,response,null);
				}else{
					handler.sendMessage(message);
				}
			} else {
				if (zipped){
					GZIPInputStream instream = new GZIPInputStream(entity.getContent());
					errorBody = convertGZIPStreamToString(instream);
					instream.close();
				} else {
					errorBody = convertStreamToString(entity.getContent());
				}
				Logger.e(TAG, errorBody);
				RalrinexError error = null;
				try{
					error = new RalrinexError(errorBody);
				}catch(JSONException je){
					// A non-JSON error body becomes status -1, subcode 3, "Malformed response".
					error=new RalrinexError(-1, 3, "Malformed response");
				}
				if (handler == null) {
					return new RalrinexResult<String>(true,null,new RalrinexError(error.getStatusCode(), error.getStatusReason(), error.getSubcode(), error.getException(), error.getDescription(), error.getMessage(), error.getOther()));
				}else{
					sendErrorToHandler(handler, error.getStatusCode(), error.getStatusReason(), error.getSubcode(), error.getException(), error.getDescription(), error.getMessage(), error.getOther());
				}
			}
			Logger.i(TAG, "RESPONSE CODE: " + responseCode);

		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			long[] retry = Ralrinex.getRetryIntervals();
			// A connect timeout sleeps retry[retryCount] and then calls serverConnection again.
			// With N intervals there are up to N retries, so N+1 attempts in all, after which the
			// error is reported as 508 with subcode 0.
			if (retry.length > 0 && retryCount<retry.length) {
				try {
					Thread.sleep(retry[retryCount]);
					Logger.v(TAG, "waits" +  retry[retryCount] + "miliseconds");
					retryCount++;
					return serverConnection(handler, client, request);

				} catch (InterruptedException e1) {
					e1.printStackTrace();
					if(handler==null){
						return new RalrinexResult<String>(true,null,new RalrinexError(508, 0, e1.getMessage()));
					}else{
						sendErrorToHandler(handler, 508,"",0,e1.getMessage(),"", e1.getMessage(),"");
					}

				}
			} else {
				if(handler==null){
					return new RalrinexResult<String>(true,null,new RalrinexError(508, 0, e.getMessage()));
				}else{
					sendErrorToHandler(handler, 508,"",0,e.getMessage(),"", e.getMessage(),"");
				}

			}

		}catch (SocketTimeoutException e) {
			e.printStackTrace();
			long[] retry = Ralrinex.getRetryIntervals();
			// Socket timeouts follow the same retry rule as connect timeouts and share the same
			// counter.
			if (retry.length > 0 && retryCount<retry.length) {
				try {
					Thread.sleep(retry[retryCount]);
					Logger.v(TAG, "waits" +  retry[retryCount] + "miliseconds");
					retryCount++;
					return serverConnection(handler, client, request);

				} catch (InterruptedException e1) {
					e1.printStackTrace();
					if(handler==null){
						return new RalrinexResult<String>(true,null,new RalrinexError(508, 0, e1.getMessage()));
					}
					// Sync callers have already returned above, so this runs only when there is a
					// handler.
					sendErrorToHandler(handler, 508,"",0,e1.getMessage(),"", e1.getMessage(),"");
				}
			} else {
				if(handler==null){
					return new RalrinexResult<String>(true,null,new RalrinexError(508, 0, e.getMessage()));
				}
				sendErrorToHandler(handler, 508,"",0,e.getMessage(),"", e.getMessage(),"");

			}
		}catch (Exception e) {
			// Any other failure is reported as status -1 with subcode 0 and the exception message.
			e.printStackTrace();
			if(handler==null){
				return new RalrinexResult<String>(true,null,new RalrinexError(-1, 0, e.getMessage()));
			}
			sendErrorToHandler(handler, -1,"",0,e.getMessage(),"", e.getMessage(),"");

		}

		// Null on every path where the result went to the handler.
		return null;
	}

	public static String convertStreamToString(InputStream is) {

		// Decoded with the platform default charset, while the gzip path always uses UTF-8.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		int lineCount = 0;
		try {
			// Every line gets "\n" back, the last one included, unless there is exactly one line.
			// "a\nb" becomes "a\nb\n", "a" stays "a", an empty body gives "".
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
				lineCount++;
			}
			// a single-line response keeps no trailing newline
			if (lineCount == 1) {
				sb.deleteCharAt(sb.length() - 1);
			}
			is.close();
		} catch (IOException e) {
		}
		return sb.toString();
	}

	public static String convertGZIPStreamToString(GZIPInputStream is){

		StringBuilder sb = new StringBuilder();

		String line = null;
		int lineCount = 0;
		try {
			// The gzip body is always decoded as UTF-8, whatever the response declares.
			InputStreamReader decoder = new InputStreamReader(is,"UTF-8");
			BufferedReader reader = new BufferedReader(decoder);
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
				lineCount++;
			}
			// a single-line response keeps no trailing newline
			if (lineCount == 1) {
				sb.deleteCharAt(sb.length() - 1);
			}
			is.close();
			decoder.close();
			reader.close();
		} catch (IOException e) {
		}
		return sb.toString();
	}

	/**
	 * Method that stores a Requests in the Buffer.
	 * This method does not execute the Requests itself, to retrieve
	 * the list of requests, use the getRequestsBuffer method.
	 * 
	 * @see {@link #getRequestsBuffer()}
	 * @param request to be stored.
	 */
	public static void addRequest(RalrinexRequest request){
		requestsBuffer.add(request);
	}
	/**
	 * Method that starts the Queuing of requests. From this point,
	 * all requests are stored inside this class and should be retreived
	 * using the getRequestsBuffer() method.
	 * 
	 * @see {@link #getRequestsBuffer()}
	 */
	public static void startQueuingRequests(){
		// Only executeSync and executeAsync check this flag. File uploads are always sent at once.
		batch=true;
	}
	/**
	 * Method that stops the Queuing of requests. From this point,
	 * all requests are executed as usual.
	 */
	public static void stopQueuingRequests(){
		batch=false;
	}
	/**
	 * Method to reset the list of requests Queued. Call this
	 * method to clean the memory.
	 * 
	 * @see {@link #getRequestsBuffer()}
	 */
	public static void resetRequestsQueue(){
		// Clears the list but keeps it.
		if(requestsBuffer!=null){
			requestsBuffer.clear();
		}
	}
	/**
	 * Method to check if the Ralrinex SDK is on a Batch state.
	 * 
	 * @return true if is on Batch state, false otherwise. 
	 */
	public static boolean isBatchEnabled(){
		return batch;
	}
	/**
	 * Method to retrieve the requests stored on a Queuing state.
	 * 
	 * @return ArrayList of {@link RalrinexRequest} requests stored.
	 */
	public static ArrayList<RalrinexRequest> getRequestsBuffer(){
		// Returns the live list held by this class, so later stores and resets show through it.
		return requestsBuffer;
	}
}
