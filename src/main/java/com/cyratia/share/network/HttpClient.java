/*
 * Fetches one URL with a GET and streams the body into a file, reporting progress as it goes.
 * getFile does the whole exchange and returns true only for a 200 whose body arrived in full;
 * otherwise it returns false with a text in getError(), plus the Location header for a 3xx. The
 * timeout and user agent must be set before getFile.
 */
package com.cyratia.share.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a file (HTTP GET). Redirects are not followed: a 3xx leaves its Location in
 * getRedirectUrl() for the caller. showProgress(count) is called with the KiB received so far.
 */
public class HttpClient {

	String url;
	int connectTimeout;
	int readTimeout;
	String userAgent = null;
	String error = "";
	String redirectUrl = null;

	public HttpClient(String url) {
		this(url, 30000);
	}

	public HttpClient(String url, int timeout) {
		this.url = url;
		this.connectTimeout = timeout;
		this.readTimeout = timeout;
	}

	public void setReadTimeout(int ms) {
		readTimeout = ms;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getError() {
		return error;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void showProgress(int count) {
	}

	public boolean getFile(File dst) {
		// Cleared on every call, so one instance can run several downloads without keeping an old
		// error or redirect.
		error = "";
		redirectUrl = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// With automatic redirects off, a 3xx comes back as the response code and its Location
			// can be read.
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				error = "HTTP " + code + " " + conn.getResponseMessage() + ": " + url;
				if (code >= 300 && code < 400) redirectUrl = conn.getHeaderField("Location");
				return false;
			}
			// getContentLength gives -1 when the server sends no length; the completeness check
			// below then is skipped.
			long length = conn.getContentLength();
			long total = 0;
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dst)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					total += n;
					// Whole KiB only: after 3000 bytes showProgress receives 2.
					showProgress((int) (total / 1024));
				}
			}
			if (length >= 0 && total != length) {
				error = "incomplete: " + total + " of " + length + " bytes: " + url;
				return false;
			}
			return true;
		} catch (Exception e) {
			error = e.toString();
			return false;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
