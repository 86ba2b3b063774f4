/*
 * Sends a multipart/form-data POST built part by part: the constructor opens the connection and
 * its output stream, each addField or addFile appends one boundary-delimited part, and connect()
 * writes the closing delimiter, closes the stream and reads the response. Calls must come in that
 * order, because once connect() has closed the stream, adding a part throws.
 */
package com.cyratia.share.network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A multipart/form-data POST with an Authorization header: fields and files are written as they are
 * added, connect() ends the body and returns the answer. An HTTP status of 400 or more throws.
 */
public class MultipartUtility {

	static final String CRLF = "\r\n";

	HttpURLConnection conn;
	OutputStream out;
	String boundary;
	String charset;

	public MultipartUtility(String url, String auth, String charset) throws IOException {
		this.charset = charset;
		// The boundary must not appear inside any part; the millisecond timestamp only makes that
		// unlikely.
		boundary = "----sTracks" + System.currentTimeMillis();
		conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setUseCaches(false);
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(60000);
		conn.setRequestProperty("Authorization", auth);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		out = conn.getOutputStream();
	}

	void write(String s) throws IOException {
		out.write(s.getBytes(charset));
	}

	public void addField(String name, String value) throws IOException {
		write("--" + boundary + CRLF);
		write("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF);
		// charset encodes these headers and the field text through write(); addFile copies file
		// contents as raw bytes.
		write("Content-Type: text/plain; charset=" + charset + CRLF + CRLF);
		// A null value is sent as an empty field.
		write((value == null ? "" : value) + CRLF);
	}

	public void addFile(String name, File file) throws IOException {
		write("--" + boundary + CRLF);
		write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + CRLF);
		write("Content-Type: application/octet-stream" + CRLF + CRLF);
		try (InputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		}
		write(CRLF);
	}

	public String connect() throws IOException {
		// The final delimiter is the boundary followed by "--", which ends the body for the
		// server.
		write("--" + boundary + "--" + CRLF);
		out.close();
		int code = conn.getResponseCode();
		InputStream in = (code < 400) ? conn.getInputStream() : conn.getErrorStream();
		String body;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while (in != null && (n = in.read(buf)) > 0) bytes.write(buf, 0, n);
			// The response is decoded with the same charset that encoded the request.
			body = bytes.toString(charset);
		} finally {
			if (in != null) in.close();
			conn.disconnect();
		}
		if (code >= 400) throw new IOException("HTTP " + code + ": " + body);
		return body;
	}
}
