/*
 * Stands in for the sTracks server, which cannot be had: the account and track protocol that
 * com.cyratia.server.sTracksClient drives (TCP 9667), the live tracking listener that DataService
 * sends position lines to (TCP 8888) and the X file server that XClient fetches SRTM3 tiles from
 * (TCP 9668). All three speak LedaSocket's framing (int = 4 bytes big-endian, string = int length
 * + UTF-8, file = string name + int size + bytes, files = int count + files).
 *
 * Everything lives in the data folder:
 *   users.txt                 one account a line: "name email [password hash]" (no register command)
 *   mail.txt                  the mails the server "sends" (new passwords)
 *   users/NAME/tracks|courses|files/TYPE  (TYPE "foto": waypoint photos; a track's log name: its logs)
 *   crash/                    crash reports
 *   tracking.log              every live tracking line received
 *   xs/                       the root the X file server serves, e.g. xs/data/SRTM3/all/N47E011.hgt.zip
 * A password hash is the lowercase hex SHA-256 of the password's UTF-8 bytes. Only the commands that
 * the app's own code sends through sTracksClient are answered.
 *
 * java com.cyratia.stubs.STracksServer [data folder] [port 9667] [tracking port 8888] [x port 9668]
 */
package com.cyratia.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class STracksServer {

    static final String DATE = "\\d\\d\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d";

    final File data;
    final Map<String, String[]> users = new LinkedHashMap<>();   // name -> {email, hash}
    final List<String> tracking_lines = Collections.synchronizedList(new ArrayList<String>());
    final List<ServerSocket> servers = new ArrayList<>();

    public STracksServer(File data) throws IOException {
        this.data = data;
        data.mkdirs();
        File f = new File(data, "users.txt");
        if (f.isFile())
            for (String line : Files.readAllLines(f.toPath())) {
                String[] w = line.trim().split("\\s+");
                if (w[0].length() > 0)
                    users.put(w[0].toLowerCase(), new String[]{w.length > 1 ? w[1] : "", w.length > 2 ? w[2] : ""});
            }
    }

    /** Port 0 takes a free port; port() etc. tell which. */
    public void start(int port, int tracking_port, int x_port) throws IOException {
        listen(port, 0);
        listen(tracking_port, 1);
        listen(x_port, 2);
    }

    public int port() { return servers.get(0).getLocalPort(); }
    public int tracking_port() { return servers.get(1).getLocalPort(); }
    public int x_port() { return servers.get(2).getLocalPort(); }

    /** The live tracking lines received so far, in order. */
    public List<String> tracking_lines() {
        synchronized (tracking_lines) { return new ArrayList<>(tracking_lines); }
    }

    public void stop() {
        for (ServerSocket s : servers)
            try { s.close(); } catch (IOException e) { }
    }

    void listen(int port, final int kind) throws IOException {
        final ServerSocket server = new ServerSocket(port);
        servers.add(server);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s, kind));
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) { }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    void serve(Socket s, int kind) {
        try (Socket sock = s) {
            sock.setSoTimeout(20000);
            Conn c = new Conn(sock);
            if (kind == 0) session(c);
            if (kind == 1) tracking(c);
            if (kind == 2) xfile(c);
        } catch (IOException e) {
        }
    }

    // live tracking: one line a connection, answered with "ok"
    void tracking(Conn c) throws IOException {
        String line = c.readString();
        tracking_lines.add(line);
        synchronized (this) {
            try (Writer w = new FileWriter(new File(data, "tracking.log"), true)) { w.write(line + "\n"); }
        }
        c.writeString("ok");
    }

    // X file server: "get", path -> "ok" + file, or an error text
    void xfile(Conn c) throws IOException {
        String cmd = c.readString();
        String path = c.readString();
        File f = new File(new File(data, "xs"), path);
        if (!cmd.equals("get") || path.contains("..") || !f.isFile()) c.writeString("not found: " + path);
        else { c.writeString("ok"); c.writeFile(f); }
    }

    // sTracks session: greeting, login, one command, "exit"
    void session(Conn c) throws IOException {
        c.writeInt(1 + new SecureRandom().nextInt(Integer.MAX_VALUE - 1));
        c.readInt();
        c.writeString("ok");
        String[] login = c.readString().split(":", 4);
        if (login.length < 4 || !login[0].equals("login")) { c.writeString("bad login string"); return; }
        String user = login[2], pwd = login[3];
        String[] account;
        synchronized (this) { account = users.get(user); }
        if (account == null) { c.writeString("unknown user " + user); return; }
        String hash = account[1];
        // "no_check" opens the session for the password reset and the first password only;
        // "" is taken while the account has no password yet.
        boolean authorized = !hash.isEmpty() && pwd.equals(hash);
        if (!authorized && !pwd.equals("no_check") && !(hash.isEmpty() && pwd.isEmpty())) {
            c.writeString("wrong password");
            return;
        }
        c.writeString("ok:1.0");

        File home = new File(data, "users/" + user);
        String cmd = c.readString();
        switch (cmd) {
            case "send-email":
                c.writeString("ok"); c.readString();
                c.writeString(account[0]);
                break;
            case "create-passwd":
                c.writeString("ok"); c.readString();
                create_password(user, account[0]);
                break;
            case "passwd":
                if (!authorized && !hash.isEmpty()) { c.writeString("wrong password"); return; }
                c.writeString("ok");
                set_password(user, c.readString());
                c.writeString("ok");
                break;
            default:
                if (!authorized) { c.writeString("no password"); return; }
                command(c, cmd, home, user);
        }
        while (!c.readString().equals("exit")) ;
    }

    void command(Conn c, String cmd, File home, String user) throws IOException {
        File tracks = new File(home, "tracks"), courses = new File(home, "courses");
        String name;
        File f;
        switch (cmd) {
            case "list-dist": case "list-routes-android":
                c.writeString("ok"); c.readString();
                StringBuilder b = new StringBuilder();
                boolean course = cmd.equals("list-routes-android");
                List<File> list = files(course ? courses : tracks);
                // tracks newest first, in the order the track list shows them (it sorts only courses)
                if (!course) Collections.reverse(list);
                for (File t : list)
                    b.append(list_line(t, course)).append('\n');
                File tmp = File.createTempFile("list", ".txt");
                Files.write(tmp.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
                c.writeFile(tmp);
                tmp.delete();
                break;
            case "put-trk":
                c.writeString("ok");
                // A .trk named yyyy-mm-dd-hh-mm... is a track, any other a course.
                for (int n = c.readInt(); n > 0; n--)
                    c.readFile(null, tracks, courses);
                c.writeString("ok");
                break;
            case "get-trk": case "get-routes-trk":
                c.writeString("ok");
                name = c.readString();
                c.readString();   // "end"
                f = find(cmd.equals("get-trk") ? tracks : courses, name);
                if (f == null) c.writeString("not found: " + name);
                else { c.writeString("ok"); c.writeFile(f); }
                break;
            case "del":
                c.writeString("ok");
                name = c.readString();
                f = find(tracks, name);
                if (f == null) f = find(courses, name);
                c.writeString(f != null && f.delete() ? "ok" : "not found: " + name);
                c.readString();   // "end"
                break;
            case "put-file":
                c.writeString("ok");
                String type = c.readString();
                // a word ("foto") or a track's log name ("2016-11-08-18-50.log")
                if (!type.matches("\\w[\\w.-]*") || type.contains("..")) { c.writeString("unknown file type " + type); break; }
                c.writeString("ok");
                for (int n = c.readInt(); n > 0; n--) c.readFile(new File(home, "files/" + type), null, null);
                c.writeString("ok");
                break;
            case "put-crash":
                c.writeString("ok");
                c.readFile(new File(data, "crash/" + user + "-" + System.currentTimeMillis()), null, null);
                c.writeString("ok");
                break;
            default:
                c.writeString("unknown command " + cmd);
        }
    }

    // "yyyy-mm-dd hh:mm  12.3 km  1:05 h   345 m  18.0 km/h" as the app's own track list shows it;
    // a course gives "<name> <km> <m>"
    String list_line(File f, boolean course) throws IOException {
        Map<String, String> info = info_line(f);
        double d = num(info.get("dist")), ascent = num(info.get("ascent"));
        int time = (int) num(info.get("time"));
        if (course)
            return f.getName().replaceAll("\\.trk$", "") + String.format(Locale.US, " %5.1f km  %4.0f m", d / 1000, ascent);
        char[] ch = f.getName().substring(0, 16).toCharArray();
        ch[10] = ' ';
        ch[13] = ':';
        String line = new String(ch);
        int hours = time / 3600, minutes = (time - 3600 * hours) / 60;
        if (time - (hours * 3600 + minutes * 60) >= 30) minutes++;
        return line + String.format(Locale.US, " %5.1f km %2d:%02d h  %4.0f m  %4.1f km/h",
                d / 1000, hours, minutes, ascent, d / time * 3.6);
    }

    // the first "key=value;..." line of a .trk; a record letter before the first key is skipped
    static Map<String, String> info_line(File f) throws IOException {
        Map<String, String> info = new HashMap<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1)) {
            for (String item : line.split(";")) {
                int eq = item.indexOf('=');
                if (eq > 0) info.put(item.substring(0, eq).trim().replaceFirst("^.*[^a-z_]", ""), item.substring(eq + 1).trim().replace(',', '.'));
            }
            if (info.containsKey("dist") || info.containsKey("time") || info.containsKey("start")) return info;
            info.clear();
        }
        return info;
    }

    static double num(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
    }

    static List<File> files(File dir) {
        File[] l = dir.listFiles(File::isFile);
        List<File> list = new ArrayList<>(l == null ? Collections.<File>emptyList() : Arrays.asList(l));
        Collections.sort(list);
        return list;
    }

    // a track is asked for as "yyyy-mm-dd hh:mm", a course by its name without ".trk"
    static File find(File dir, String name) {
        String base = name.replace(' ', '-').replace(':', '-');
        if (base.contains("/") || base.contains("..")) return null;
        for (File f : files(dir))
            if (f.getName().equals(base) || f.getName().startsWith(base + ".") || (base.matches(DATE) && f.getName().startsWith(base)))
                return f;
        return null;
    }

    static File mkdirs(File dir) {
        dir.mkdirs();
        return dir;
    }

    synchronized void set_password(String user, String hash) throws IOException {
        users.get(user)[1] = hash;
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String[]> e : users.entrySet())
            b.append(e.getKey()).append(' ').append(e.getValue()[0]).append(' ').append(e.getValue()[1]).append('\n');
        Files.write(new File(data, "users.txt").toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
    }

    // a new password is made, its hash stored and the password mailed (appended to mail.txt)
    void create_password(String user, String email) throws IOException {
        SecureRandom r = new SecureRandom();
        StringBuilder pw = new StringBuilder();
        for (int i = 0; i < 8; i++) pw.append("abcdefghkmnpqrstuvwxyz23456789".charAt(r.nextInt(30)));
        set_password(user, hash(pw.toString()));
        synchronized (this) {
            try (Writer w = new FileWriter(new File(data, "mail.txt"), true)) {
                w.write("To: " + email + "\nSubject: sTracks password\n\nNew password for " + user + ": " + pw + "\n\n");
            }
        }
    }

    public static String hash(String password) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** LedaSocket's framing, server side. */
    static class Conn {
        final DataInputStream in;
        final DataOutputStream out;

        Conn(Socket s) throws IOException {
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        }

        int readInt() throws IOException { return in.readInt(); }

        void writeInt(int i) throws IOException { out.writeInt(i); out.flush(); }

        String readString() throws IOException {
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }

        void writeString(String s) throws IOException {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.writeInt(b.length);
            out.write(b);
            out.flush();
        }

        void writeFile(File f) throws IOException {
            byte[] b = Files.readAllBytes(f.toPath());
            byte[] name = f.getName().getBytes(StandardCharsets.UTF_8);
            out.writeInt(name.length);
            out.write(name);
            out.writeInt(b.length);
            out.write(b);
            out.flush();
        }

        // Stored in dir under its own name; with dir null, a date-named file goes to tracks,
        // any other to courses. A file name with a path in it is kept by its last part only.
        void readFile(File dir, File tracks, File courses) throws IOException {
            String name = new File(readString()).getName();
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            if (dir == null) dir = name.matches(DATE + ".*") ? tracks : courses;
            Files.write(new File(mkdirs(dir), name).toPath(), b);
        }
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 0 ? args[0] : "stracks-data");
        STracksServer server = new STracksServer(data);
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 9667,
                args.length > 2 ? Integer.parseInt(args[2]) : 8888,
                args.length > 3 ? Integer.parseInt(args[3]) : 9668);
        System.out.println("sTracks stand-in: accounts/tracks " + server.port() + ", live tracking " + server.tracking_port()
                + ", files " + server.x_port() + ", data " + data.getAbsolutePath() + ", users " + server.users.keySet());
        while (true)
            try { Thread.sleep(60000); } catch (InterruptedException e) { return; }
    }
}
