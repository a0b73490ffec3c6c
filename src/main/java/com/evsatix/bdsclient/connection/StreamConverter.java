package com.evsatix.bdsclient.connection;

import com.ralrinex.org.KRestClient;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads a response body as text, with the rules of KRestClient's converters.
 */
public class StreamConverter {

	public static String convertStreamToString(InputStream is) {
		return KRestClient.convertStreamToString(is);
	}

	public static String convertGZIPStreamToString(GZIPInputStream is) {
		return KRestClient.convertGZIPStreamToString(is);
	}
}
