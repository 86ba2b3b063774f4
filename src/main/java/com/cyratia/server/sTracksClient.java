/*
 * Client for a text command protocol spoken over a LedaSocket. connect() opens the socket,
 * exchanges a handshake number and logs in; then one command method runs a request. Each command
 * method sends a keyword, often waits for the server's "ok", transfers strings or files, sends
 * "exit", disconnects and sets sock to null. So connect() must be called again before the next
 * command, or the null sock throws NullPointerException. Server replies are kept in error_msg for
 * get_error(), and the client's timeout is copied onto each socket it uses.
 */
package com.cyratia.server;

import android.content.Context;
import android.hardware.SensorManager;

import com.cyratia.share.network.LedaSocket;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class sTracksClient {

    private Context context;
    private String host;
    private String user;
    private String password;
    private int port;
    private float client_version;
    private String client_string;
    private String error_msg;
    private int timeout;
    private LedaSocket sock;

    /**
     * Uses Locale.US so the decimal separator is a point: version 1.5 gives "A1.500". Any
     * formatting exception is swallowed and an empty string is returned.
     */
    private String format(String format, Object... args) {
        String s = "";
        try {
            s = String.format(Locale.US, format, args);
        } catch (Exception ex) {
        }
        return s;
    }

    /**
     * The socket is created later by connect(). user and password stay null until
     * set_user/set_password; if still null, string concatenation puts "null" into the login line.
     */
    public sTracksClient(Context c, String h, int p, float v) {
        context = c;
        host = h;
        port = p;
        timeout = 3000;
        sock = null;
        client_version = v;
        client_string = format("A%.3f", client_version);
    }

    /**
     * host and port are left at null and 0 here, yet connect() still passes them to sock.connect,
     * so set_host and set_port are needed before connect().
     */
    public sTracksClient(Context c, LedaSocket socket, float v) {
        context = c;
        timeout = 3000;
        sock = socket;
        if (socket != null) {
            socket.setTimeout(timeout);
        }
        client_version = v;
        client_string = format("A%.3f", client_version);
    }

    /**
     * Requires a non-null socket, since the timeout is applied to it at once.
     */
    public void set_socket(LedaSocket socket) {
        sock = socket;
        sock.setTimeout(timeout);
    }

    /**
     * Also applies to the current socket, and connect() copies it onto any socket it creates.
     */
    public void set_timeout(int t) {
        timeout = t;
        if (sock != null) {
            sock.setTimeout(timeout);
        }
    }

    public void set_host(String h) {
        host = h;
    }

    public void set_port(int p) {
        port = p;
    }

    public void set_user(String u) {
        user = u;
    }

    public void set_password(String p) {
        password = p;
    }

    /**
     * client_string goes into the login line, so a change takes effect on the next connect().
     */
    public void set_client_version(float v) {
        client_version = v;
        client_string = format("A%.3f", client_version);
    }

    public String get_error() {
        return error_msg;
    }

    /**
     * Empty hooks: logging and user-facing messages do nothing unless a subclass overrides these
     * methods.
     */
    public void write_log(String s) {
    }

    public void acknowledge_dialog(String s) {
    }

    /**
     * Returns 0 after a successful login, with the socket left open for one command. Returns 1
     * when the socket cannot connect or the handshake number is zero, and 2 when the server
     * rejects the login.
     */
    public int connect() {
        write_log("sTracksClient::connect  " + host + ":" + port);

        if (sock == null) {
            sock = new LedaSocket();
            sock.setTimeout(timeout);
        }

        // On this failure sock is kept rather than cleared, so a later connect() reuses the same
        // socket object.
        if (!sock.connect(host, port)) {
            error_msg = String.format("%s:%d  %s ", host, port, sock.getError());
            write_log(error_msg);
            acknowledge_dialog(error_msg);
            return 1;
        }
        write_log("connect: ok");

        write_log("socket: receive random r");
        // The server opens with a number. Zero is treated as a timeout; any other value is
        // answered with 0 before waiting for the server's "ok".
        int r = sock.receiveInt();
        if (r == 0) {
            error_msg = "Network Problem:\nConnection Timeout";
            write_log(error_msg);
            acknowledge_dialog(error_msg);
            return 1;
        }
        sock.sendInt(0);

        sock.wait("ok");

        write_log("send login string");
        // Fields are joined by colons, e.g. with version 2.0 the line starts "login:A2.000:"
        // followed by user, a colon and password.
        String s = "login:" + client_string + ":" + user + ":" + password;
        sock.sendString(s);
        s = sock.receiveString();
        // Only a reply starting with "ok:" counts as success, and the rest of it is logged as the
        // server version. Any other reply closes and clears the socket.
        if (!s.startsWith("ok:")) {
            error_msg = "server error: " + s;
            acknowledge_dialog("Invalid user or password.");
            write_log(error_msg);
            sock.disconnect();
            sock = null;
            return 2;
        } else {
            write_log("server version: " + s.substring(3));
        }

        return 0;
    }

    public void disconnect() {
        if (sock == null) return;
        sock.disconnect();
        sock = null;
    }

    public ArrayList<String> get_course_list(boolean check_distances) {
        return get_track_or_course_list(1, check_distances);
    }

    public ArrayList<String> get_track_list(boolean check_distances) {
        return get_track_or_course_list(0, check_distances);
    }

    /**
     * track_or_course 1 selects the route list and ignores check_distances. Any other value
     * selects the track list, with distances when check_distances is true.
     */
    public ArrayList<String> get_track_or_course_list(int track_or_course, boolean check_distances) {
        ArrayList<String> list = new ArrayList<String>();

        String s = "list";
        if (check_distances) {
            s = "list-dist";
        }
        if (track_or_course == 1) {
            s = "list-routes-android";
        }
        write_log("send: " + s);
        sock.sendString(s);

        sock.wait("ok");

        sock.sendString("ok");
        // The list arrives as a file named "tmp" in the app cache, overwritten on each call. The
        // connection is closed before the file is read.
        File temp_file = new File(context.getCacheDir(), "tmp");
        sock.receiveFile(temp_file);

        sock.sendString("exit");
        sock.disconnect();
        sock = null;

        // Each line becomes one entry. An IOException ends reading and returns the entries read so
        // far, possibly none.
        try {
            BufferedReader in = new BufferedReader(new FileReader(temp_file));
            s = in.readLine();
            while (s != null) {
                list.add(s);
                s = in.readLine();
            }
            in.close();
        } catch (IOException e) {
        }
        return list;
    }

    /**
     * No "ok" wait precedes the reply here: the server's answer is read directly. The file is
     * requested by echoing "ok" only when that answer is "ok".
     */
    public boolean receive_wpt(File wpt_file) {
        write_log("send:  getall-wpt");
        sock.sendString("getall-wpt");

        error_msg = sock.receiveString();
        write_log("success = " + error_msg);

        boolean done;
        if (error_msg.equals("ok")) {
            sock.sendString("ok");
            sock.receiveFile(wpt_file);
            done = true;
        } else {
            done = false;
        }

        sock.sendString("exit");
        write_log("disconnect");
        sock.disconnect();
        sock = null;
        return done;
    }

    public boolean send_wpt(File file) {
        return send_wpt(new File[]{file});
    }

    public boolean send_wpt(File[] files) {
        // An empty array returns true without sending anything and without closing the open
        // connection.
        if (files.length == 0) return true;
        write_log("send: " + "put-wpt");
        sock.sendString("put-wpt");

        sock.wait("ok");

        // The server's reply after the upload decides the result, and error_msg keeps it for
        // get_error().
        sock.sendFiles(files);

        error_msg = sock.receiveString();
        write_log("success = " + error_msg);

        sock.sendString("exit");
        write_log("disconnect");
        sock.disconnect();
        sock = null;

        return error_msg.equals("ok");
    }

    public boolean send_trk(File file) {
        return send_trk(new File[]{file});
    }

    public boolean send_trk(File[] files) {
        // As in send_wpt, an empty array returns true and leaves the connection open.
        if (files.length == 0) return true;
        write_log("send: " + "put-trk");
        sock.sendString("put-trk");

        sock.wait("ok");

        sock.sendFiles(files);

        error_msg = sock.receiveString();
        write_log("success = " + error_msg);

        sock.sendString("exit");
        write_log("disconnect");
        sock.disconnect();
        sock = null;

        return error_msg.equals("ok");
    }

    public boolean send_gpx(File[] files) {
        // Same early return as the other uploads: nothing is sent and the socket stays open.
        if (files.length == 0) return true;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        write_log("send: " + "put-gpx");
        sock.sendString("put-gpx");

        sock.wait("ok");

        sock.sendFiles(files);

        error_msg = sock.receiveString();
        write_log("success = " + error_msg);

        sock.sendString("exit");
        write_log("disconnect");
        sock.disconnect();
        sock = null;

        return error_msg.equals("ok");
    }

    /**
     * The name is followed by "end", and the file is read only after the server answers "ok".
     * receive_course and receive_gpx use the same sequence with other keywords.
     */
    public boolean receive_trk(File destination, String name) {
        write_log("send:  get-trk");
        sock.sendString("get-trk");

        sock.wait("ok");

        sock.sendString(name);
        sock.sendString("end");

        error_msg = sock.receiveString();
        write_log("success = " + error_msg);
        boolean done = error_msg.equals("ok");

        if (done) {
            sock.receiveFile(destination);
        }

        sock.sendString("exit");
        write_log("disconnect");
        sock.disconnect();
        sock = null;

        return done;
    }

    public boolean receive_course(File destination, String name) {
        write_log("send:  get-routes-trk");
        sock.sendString("get-routes-trk");

        sock.wait("ok");

        sock.sendString(name);
        sock.sendString("end");

        error_msg = sock.receiveString();
        write_log("success = " + error_msg);
        boolean done = error_msg.equals("ok");

        if (done) {
            sock.receiveFile(destination);
        }

        sock.sendString("exit");
        write_log("disconnect");
        sock.disconnect();
        sock = null;

        return done;
    }

    public boolean receive_gpx(File destination, String name) {
        write_log("send:  get-gpx");
        sock.sendString("get-gpx");

        sock.wait("ok");

        sock.sendString(name);
        sock.sendString("end");

        error_msg = sock.receiveString();
        write_log("success = " + error_msg);
        boolean done = error_msg.equals("ok");

        if (done) {
            sock.receiveFile(destination);
        }

        sock.sendString("exit");
        write_log("disconnect");
        sock.disconnect();
        sock = null;

        return done;
    }

    /**
     * The download is stored as target_dir/name. After the server's "ok", the client echoes "ok"
     * before the file is sent.
     */
    public boolean receive_srtm3(File target_dir, String name) {
        write_log("receive_srtm3: " + name);
        File file = new File(target_dir, name);
        boolean done = false;
        sock.sendString("get-srtm3");
        sock.wait("ok");
        sock.sendString(name);

        error_msg = sock.receiveString();
        write_log("success = " + error_msg);

        if (error_msg.equals("ok")) {
            sock.sendString("ok");
            sock.receiveFile(file);
            done = true;
        }

        sock.sendString("exit");
        write_log("disconnect");
        sock.disconnect();
        sock = null;

        return done;
    }

    /**
     * Same exchange as receive_srtm3, with the "send-file" keyword and a destination chosen by the
     * caller.
     */
    public boolean receive_file(File file, String name) {
        write_log("receive_file: " + name);
        boolean done = false;
        sock.sendString("send-file");
        sock.wait("ok");
        sock.sendString(name);

        error_msg = sock.receiveString();
        write_log("success = " + error_msg);

        if (error_msg.equals("ok")) {
            sock.sendString("ok");
            sock.receiveFile(file);
            done = true;
        }

        sock.sendString("exit");
        write_log("disconnect");
        sock.disconnect();
        sock = null;

        return done;
    }

    /**
     * The result is the value of the second wait("ok"), that is, whether the server acknowledged
     * the name. "end" is sent whatever that result is.
     */
    public boolean delete_waypoint(String name) {
        write_log("client: delete " + name);
        sock.sendString("del-waypoints");
        sock.wait("ok");
        sock.sendString(name);

        boolean success = sock.wait("ok");
        write_log("success = " + success);

        sock.sendString("end");
        sock.sendString("exit");
        write_log("disconnect");
        sock.disconnect();
        sock = null;

        return success;
    }

    /**
     * Same exchange as delete_waypoint, with the "del" keyword.
     */
    public boolean delete_track(String name) {
        write_log("client: delete " + name);
        sock.sendString("del");
        sock.wait("ok");
        sock.sendString(name);

        boolean success = sock.wait("ok");
        write_log("success = " + success);

        sock.sendString("end");
        sock.sendString("exit");
        write_log("disconnect");
        sock.disconnect();
        sock = null;

        return success;
    }

    /**
     * Returns true only when the server's single reply is exactly "ok".
     */
    public boolean check_password() {
        write_log("client: check password");
        sock.sendString("check-passwd");

        String s = sock.receiveString();
        write_log("s = " + s);

        sock.sendString("exit");
        write_log("disconnect");
        sock.disconnect();
        sock = null;
        return s.equals("ok");
    }

    /**
     * Sends the new password after the server's first "ok" and closes after the second; nothing is
     * returned to the caller.
     */
    public void send_password(String new_password) {
        write_log("client: set password");
        sock.sendString("passwd");
        sock.wait("ok");
        sock.sendString(new_password);
        sock.wait("ok");
        sock.sendString("exit");
        write_log("disconnect");
        sock.disconnect();
        sock = null;
    }

    public void create_password() {
        write_log("client: create password");
        sock.sendString("create-passwd");
        sock.wait("ok");
        sock.sendString("ok");
        sock.sendString("exit");
        write_log("disconnect");
        sock.disconnect();
        sock = null;
    }

    /**
     * Echoes "ok" to request the address, then returns the server's reply string as is.
     */
    public String get_email_address() {
        write_log("client: get email");
        sock.sendString("send-email");
        sock.wait("ok");
        sock.sendString("ok");
        String address = sock.receiveString();
        sock.sendString("exit");
        write_log("disconnect");
        sock.disconnect();
        sock = null;
        return address;
    }

    /**
     * True only when the server answers the token with "ok".
     */
    public boolean send_strava_token(String token) {
        write_log("send strava token");

        sock.sendString("strava-token");
        sock.wait("ok");
        sock.sendString(token);

        error_msg = sock.receiveString();
        write_log("success = " + error_msg);

        sock.sendString("exit");
        write_log("disconnect");
        sock.disconnect();
        sock = null;

        return error_msg.equals("ok");
    }

    public boolean send_file(File file, String filetype) {
        return send_files(new File[]{file}, filetype);
    }

    public boolean send_files(File[] files, String filetype) {
        return send_files(files, files.length, filetype);
    }

    /**
     * Two replies are read. The first accepts the file type, and the files are sent only if it is
     * "ok". The result then comes from the second reply, or from the first when the type is
     * refused. count is passed to sendFiles along with the array.
     */
    public boolean send_files(File[] files, int count, String filetype) {
        write_log("send_files");
        sock.sendString("put-file");
        sock.wait("ok");
        sock.sendString(filetype);

        error_msg = sock.receiveString();
        write_log("send title: " + error_msg);

        if (error_msg.equals("ok")) {
            sock.sendFiles(files, count);
            error_msg = sock.receiveString();
            write_log("send files: " + error_msg);
        }

        sock.sendString("exit");
        write_log("disconnect");
        sock.disconnect();
        sock = null;

        return error_msg.equals("ok");
    }

    /**
     * Sends one file through sendFile rather than an array; the server's reply decides the result.
     */
    public boolean send_crash_report(File file) {
        write_log("send crash report");
        sock.sendString("put-crash");

        sock.wait("ok");

        sock.sendFile(file);

        error_msg = sock.receiveString();
        write_log("success = " + error_msg);

        sock.sendString("exit");
        write_log("disconnect");
        sock.disconnect();
        sock = null;

        return error_msg.equals("ok");
    }
}
