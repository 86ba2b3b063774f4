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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account dialogs and the track list's server jobs, as they drive sTracksClient, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class sTracksClientTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    STracksServer server;
    int port;

    STracksServer start(String users, int p) throws Exception {
        File data = tmp.newFolder("data");
        Files.write(new File(data, "users.txt").toPath(), users.getBytes());
        server = new STracksServer(data);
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

    int login(String user, String pwd) {
        sTracksClient c = client(user, pwd);
        int r = c.connect();
        c.disconnect();
        return r;
    }

    @Test public void account() throws Exception {
        start("demo.user demo@mail.example\n", 0);
        String h = STracksServer.hash("secret1");
        // first password: connect with "no_check", send the new hash
        sTracksClient c = client("demo.user", "no_check");
        assertEquals(0, c.connect());
        c.send_password(h);
        // log in right and wrong
        assertEquals(0, login("demo.user", h));
        assertEquals(2, login("demo.user", STracksServer.hash("wrong")));
        // "no_check" no longer sets a password once one is set
        c = client("demo.user", "no_check");
        assertEquals(0, c.connect());
        c.send_password(STracksServer.hash("x"));
        assertEquals(0, login("demo.user", h));
        // change: connect with the old hash, send the new one
        c = client("demo.user", h);
        assertEquals(0, c.connect());
        c.send_password(STracksServer.hash("secret2"));
        assertEquals(2, login("demo.user", h));
        assertEquals(0, login("demo.user", STracksServer.hash("secret2")));
        // reset by e-mail: the address, then a new password in the mail
        c = client("demo.user", "no_check");
        assertEquals(0, c.connect());
        assertEquals("demo@mail.example", c.get_email_address());
        assertEquals(0, c.connect());
        c.create_password();
        File mail = new File(tmp.getRoot(), "data/mail.txt");
        Matcher m = Pattern.compile("To: demo@mail.example[\\s\\S]*demo.user: (\\w+)\n").matcher("");
        for (int i = 0; !m.find(); i++) {   // the client does not wait for the mail
            assertTrue("no mail", i < 50);
            Thread.sleep(100);
            if (mail.exists()) m.reset(new String(Files.readAllBytes(mail.toPath())));
        }
        assertEquals(0, login("demo.user", STracksServer.hash(m.group(1))));
        assertEquals(2, login("demo.user", STracksServer.hash("secret2")));
    }

    @Test public void tracksAndCourses() throws Exception {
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
        assertEquals(track.length() + course.length(), seen[0]);
        assertEquals(seen[0], seen[1]);

        // the list lines as TrackListActivity reads them, download unchanged, delete
        assertEquals(0, c.connect());
        assertEquals(Arrays.asList("2016-11-08 18:50  12.3 km  1:06 h   345 m  11.3 km/h"), c.get_track_list(true));
        assertEquals(0, c.connect());
        assertTrue(c.receive_trk(back, "2016-11-08 18:50"));
        assertArrayEquals(Files.readAllBytes(track.toPath()), Files.readAllBytes(back.toPath()));
        assertEquals(0, c.connect());
        assertTrue(c.delete_track("2016-11-08 18:50"));
        assertEquals(0, c.connect());
        assertEquals(new ArrayList<String>(), c.get_track_list(true));
        assertEquals(0, c.connect());
        assertFalse(c.receive_trk(back, "2016-11-08 18:50"));

        assertEquals(0, c.connect());
        assertEquals(Arrays.asList("Alpe  13.8 km  1100 m"), c.get_course_list(true));
        assertEquals(0, c.connect());
        assertTrue(c.receive_course(back, "Alpe"));
        assertArrayEquals(Files.readAllBytes(course.toPath()), Files.readAllBytes(back.toPath()));
        assertEquals(0, c.connect());
        assertTrue(c.delete_track("Alpe"));
        assertEquals(0, c.connect());
        assertFalse(c.delete_track("Alpe"));
    }

    // a client whose server was away connects again on the same socket; an account without a
    // password gets no track list
    @Test public void retryAndRefusal() throws Exception {
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        sTracksClient c = client("demo.user", "");
        assertEquals(1, c.connect());
        assertTrue(c.get_error().startsWith("127.0.0.1:" + port));
        start("demo.user demo@mail.example\n", port);
        assertEquals(0, c.connect());
        assertEquals(new ArrayList<String>(), c.get_track_list(true));
    }
}
