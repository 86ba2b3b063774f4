/*
 * Builds a URL from scheme, host, port and a request string, sends one GET or POST and returns the
 * body in an HttpsResult: string on success, errorText for a status of 400 or more or for any
 * exception. The setters must run before loadString; each call opens and closes its own
 * connection.
 */
package com.cyratia.share.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request to host:port (https when SSL is set) whose answer body is read as a string. The request
 * is the path and query without the leading slash; a POST sends an empty body.
 */
public class HttpsClient {

	String host = "";
	String port = "443";
	boolean ssl = true;
	String requestType = "GET";

	public static class HttpsResult {
		String string = null;
		String errorText = null;

		public boolean hasError() {
			return errorText != null;
		}

		public String getErrorText() {
			return errorText;
		}

		public String getString() {
			return string;
		}
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public void setRequestType(String type) {
		requestType = type;
	}

	public HttpsResult loadString(String request) {
		HttpsResult result = new HttpsResult();
		String url = (ssl ? "https" : "http") + "://" + host + ":" + port + "/" + request;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(requestType);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (requestType.equals("POST")) {
				conn.setDoOutput(true);
				// Closing the output stream right after opening it sends the POST with a
				// zero-length body.
				conn.getOutputStream().close();
			}
			int code = conn.getResponseCode();
			// Statuses of 400 or more have their body in getErrorStream, which can be null; the
			// loop then reads nothing and the body is empty.
			InputStream in = (code < 400) ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			try {
				while (in != null && (n = in.read(buf)) > 0) out.write(buf, 0, n);
			} finally {
				try {
					if (in != null) in.close();
				} finally {
					conn.disconnect();
				}
			}
			// Decoded as UTF-8 whatever charset the server declares.
			String body = out.toString("UTF-8");
			if (code >= 400)
				result.errorText = "HTTP " + code + ": " + body;
			else
				result.string = body;
		} catch (Exception e) {
			result.errorText = e.toString();
		}
		return result;
	}
}
