/*
 * Runs sTracksClient against an STracksServer started in a temporary folder, whose users.txt holds
 * one line per account: name, mail and, where given, a password hash. One test uploads a track and
 * a course, then lists, downloads and deletes the course. The other first connects to a port where
 * nothing listens, then to a server started later on that same port. Every request here is
 * preceded by its own connect, which returns 0 once a connection stands.
 */
package com.cyratia.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyratia.share.network.LedaSocket;
import com.cyratia.stubs.STracksServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The track list's server courses, a retry and a refusal, as they drive sTracksClient, against the stand-in (the account
 * dialogs: sTracksConfigTest; the server tracks: TrackListActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class sTracksClientTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    STracksServer server;
    int port;

    STracksServer start(String users, int p) throws Exception {
        File data = tmp.newFolder("data");
        Files.write(new File(data, "users.txt").toPath(), users.getBytes());
        server = new STracksServer(data);
        // Port 0 lets the system pick a free port, which port() then reports to the clients.
        server.start(p, 0, 0);
        port = server.port();
        return server;
    }

    @After public void stop() { if (server != null) server.stop(); }

    // as sTracksAccount builds its clients
    sTracksClient client(String user, String pwd) {
        sTracksClient c = new sTracksClient(RuntimeEnvironment.getApplication(), null, 1.793f);
        c.set_host("127.0.0.1");
        c.set_port(port);
        c.set_timeout(3000);
        c.set_user(user);
        c.set_password(pwd);
        return c;
    }

    @Test public void tracksAndCourses() throws Exception {
        // The same hash is both the account's stored entry and the client's password.
        String h = STracksServer.hash("secret1");
        start("demo.user demo@mail.example " + h + "\n", 0);
        File track = tmp.newFile("2016-11-08-18-50.trk");
        Files.write(track.toPath(), ("T2016-11-08 18:50\nstart=1478627400;end=1478631330;dist=12345.0;time=3930;ascent=345;\n"
            + "P 1478627400000 11.500000 47.250000 600.0 5.0 0.00 0.0 0.0 0 0 0 20\n").getBytes());
        File course = tmp.newFile("Alpe.trk");
        Files.write(course.toPath(), "TAlpe\ndist=13800;ascent=1100;time=0;\n".getBytes());
        File back = new File(tmp.getRoot(), "back");

        // upload as stracks_upload does, with its progress hooks
        final int[] seen = new int[2];
        sTracksClient c = client("demo.user", h);
        c.set_socket(new LedaSocket() {
            public void progress_init(int total) { seen[0] = total; }
            public void progress(int bytes, int total) { seen[1] = bytes; }
        });
        assertEquals(0, c.connect());
        assertTrue(c.send_trk(new File[]{track, course}));
        // progress_init saw the sum of both file sizes, and the last progress call reached that
        // total, so both files went up whole.
        assertEquals(track.length() + course.length(), seen[0]);
        assertEquals(seen[0], seen[1]);

        // the course list line as TrackListActivity reads it, download unchanged, delete
        assertEquals(0, c.connect());
        // The course's dist=13800 m shows as 13.8 km, next to its ascent of 1100 m.
        assertEquals(Arrays.asList("Alpe  13.8 km  1100 m"), c.get_course_list(true));
        assertEquals(0, c.connect());
        assertTrue(c.receive_course(back, "Alpe"));
        assertArrayEquals(Files.readAllBytes(course.toPath()), Files.readAllBytes(back.toPath()));
        assertEquals(0, c.connect());
        assertTrue(c.delete_track("Alpe"));
        assertEquals(0, c.connect());
        // A second delete of the same name fails, because the course is already gone.
        assertFalse(c.delete_track("Alpe"));
    }

    // a client whose server was away connects again on the same socket; an account without a
    // password gets no track list
    @Test public void retryAndRefusal() throws Exception {
        // Binding to port 0 and closing again yields a port where nothing listens, so the first
        // connect returns 1 and sets an error that names host and port.
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        sTracksClient c = client("demo.user", "");
        assertEquals(1, c.connect());
        assertTrue(c.get_error().startsWith("127.0.0.1:" + port));
        // The server now takes that very port, and the unchanged client connects.
        start("demo.user demo@mail.example\n", port);
        assertEquals(0, c.connect());
        // The account line has no hash and the client has an empty password; the track list comes
        // back empty, not null.
        assertEquals(new ArrayList<String>(), c.get_track_list(true));
    }
}
