package com.cyratia.share.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * TCP client with a simple framing shared by the sTracks server (9667), the live tracking server
 * (8888) and the X file server (9668):
 *   int    4 bytes, big-endian
 *   string int length + UTF-8 bytes
 *   file   string base name + int size + the raw bytes
 *   files  int count + that many files
 * connect() only opens the socket; any greeting belongs to the caller. A failed call records its
 * text for getError() and closes the socket, so the calls after it fail at once: receiveInt()
 * then gives 0 and receiveString() "". progress_init/progress are hooks for subclasses, called
 * per file transfer with the sizes in bytes.
 */
public class LedaSocket {

	Socket socket = null;
	DataInputStream in = null;
	DataOutputStream out = null;
	int timeout = 3000;
	String error = "";

	public LedaSocket() {
	}

	public void setTimeout(int ms) {
		timeout = ms;
		try {
			if (socket != null) socket.setSoTimeout(ms);
		} catch (IOException e) {
			fail(e);
		}
	}

	public boolean connect(String host, int port) {
		disconnect();
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), timeout);
			socket.setSoTimeout(timeout);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			error = "";
			return true;
		} catch (Exception e) {
			fail(e);
			return false;
		}
	}

	public String getError() {
		return error;
	}

	public void disconnect() {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
		}
		socket = null;
		in = null;
		out = null;
	}

	void fail(Exception e) {
		error = e.toString();
		disconnect();
	}

	public void sendInt(int i) {
		if (out == null) return;
		try {
			out.writeInt(i);
			out.flush();
		} catch (IOException e) {
			fail(e);
		}
	}

	public int receiveInt() {
		if (in == null) return 0;
		try {
			return in.readInt();
		} catch (IOException e) {
			fail(e);
			return 0;
		}
	}

	public void sendString(String s) {
		if (out == null) return;
		try {
			writeString(s);
			out.flush();
		} catch (IOException e) {
			fail(e);
		}
	}

	public String receiveString() {
		if (in == null) return "";
		try {
			return readString();
		} catch (IOException e) {
			fail(e);
			return "";
		}
	}

	/**
	 * Receives one string and tells whether it is the expected one.
	 */
	public boolean wait(String expected) {
		return receiveString().equals(expected);
	}

	public boolean sendFile(File file) {
		return sendFiles(new File[]{file}, 1, false);
	}

	public boolean sendFiles(File[] files) {
		return sendFiles(files, files.length);
	}

	public boolean sendFiles(File[] files, int count) {
		return sendFiles(files, count, true);
	}

	/**
	 * A file that cannot be read goes out with size 0, so the stream stays in step; the result is
	 * then false.
	 */
	boolean sendFiles(File[] files, int count, boolean with_count) {
		if (out == null) return false;
		boolean done = true;
		int total = 0;
		for (int n = 0; n < count; n++)
			total += files[n].isFile() ? (int) files[n].length() : 0;
		progress_init(total);
		try {
			if (with_count) out.writeInt(count);
			int sent = 0;
			for (int n = 0; n < count; n++) {
				File file = files[n];
				writeString(file.getName());
				if (!file.isFile()) {
					out.writeInt(0);
					error = file + " not found";
					done = false;
					continue;
				}
				int size = (int) file.length();
				out.writeInt(size);
				try (InputStream f = new FileInputStream(file)) {
					byte[] buf = new byte[8192];
					int left = size;
					while (left > 0) {
						int k = f.read(buf, 0, Math.min(buf.length, left));
						if (k < 0) throw new IOException(file + " shrank");
						out.write(buf, 0, k);
						left -= k;
						sent += k;
						if (total > 0) progress(sent, total);
					}
				}
			}
			out.flush();
		} catch (IOException e) {
			fail(e);
			return false;
		}
		return done;
	}

	/**
	 * Receives one file into dst, whatever name the sender gave it.
	 */
	public boolean receiveFile(File dst) {
		if (in == null) return false;
		try {
			readString();
			int size = in.readInt();
			if (size < 0) throw new IOException("bad file size " + size);
			progress_init(size);
			try (OutputStream f = new FileOutputStream(dst)) {
				byte[] buf = new byte[8192];
				int done = 0;
				while (done < size) {
					int k = in.read(buf, 0, Math.min(buf.length, size - done));
					if (k < 0) throw new IOException("connection closed");
					f.write(buf, 0, k);
					done += k;
					if (size > 0) progress(done, size);
				}
			}
			return true;
		} catch (IOException e) {
			fail(e);
			return false;
		}
	}

	public void progress_init(int total_bytes) {
	}

	public void progress(int bytes, int total_bytes) {
	}

	void writeString(String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	String readString() throws IOException {
		int n = in.readInt();
		if (n < 0) throw new IOException("bad string length " + n);
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
