package com.cyratia.share.network;

import java.io.File;

/**
 * Client of the X file server (port 9668), on a LedaSocket: one connection per file. It sends
 * "get" and the path; the server answers "ok" and the file, or an error text.
 */
public class XClient {

	String host = "";
	int port = 9668;
	LedaSocket socket = new LedaSocket();

	public XClient() {
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean getFile(String path, File dst) {
		socket.setTimeout(30000);
		if (!socket.connect(host, port)) return false;
		socket.sendString("get");
		socket.sendString(path);
		boolean done = socket.wait("ok") && socket.receiveFile(dst);
		socket.disconnect();
		return done;
	}

	public void disconnect() {
		socket.disconnect();
	}
}
