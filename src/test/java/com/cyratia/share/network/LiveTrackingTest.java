package com.cyratia.share.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyratia.stubs.STracksServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DataService's live tracking messages (port 8888) and srtm3Matrix's tile fetch (port 9668), against the stand-in. */
public class LiveTrackingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    STracksServer server;

    @Before public void start() throws Exception {
        server = new STracksServer(tmp.newFolder("data"));
        server.start(0, 0, 0);
    }

    @After public void stop() { server.stop(); }

    // one connection per message, as send_tracking_cmd and send_tracking_data do
    String send(String line) {
        LedaSocket socket = new LedaSocket();
        socket.setTimeout(5000);
        assertTrue(socket.connect("127.0.0.1", server.tracking_port()));
        socket.sendString(line);
        String recv = socket.receiveString();
        socket.disconnect();
        return recv;
    }

    @Test public void positionReachesTrackingServer() {
        String begin = String.format(Locale.US, "%s %.2f %s", "demo.user", 1.793f, "trk_begin 2016-11-08-18-50");
        String point = String.format(Locale.US, "%s %s %s %d %.6f %.6f %.1f %.2f %.2f %.1f %.1f %d %d",
            "demo.user", 1.793f, "trkpoint", 1478627400L, 11.5, 47.25, 600.0, 5.0f, 8.5f, 1234.5, 56.0, 130, 87);
        assertEquals("ok", send(begin));
        assertEquals("ok", send(point));
        assertEquals(Arrays.asList("demo.user 1.79 trk_begin 2016-11-08-18-50",
            "demo.user 1.793 trkpoint 1478627400 11.500000 47.250000 600.0 5.00 8.50 1234.5 56.0 130 87"), server.tracking_lines());
    }

    // as srtm3Matrix.download_tile fetches "xs:host/data/SRTM3/all" + "/" + tile
    @Test public void srtm3TileOverXClient() throws Exception {
        File dir = new File(tmp.getRoot(), "data/xs/data/SRTM3/all");
        dir.mkdirs();
        File tile = new File(dir, "N47E011.hgt.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(tile))) {
            z.putNextEntry(new ZipEntry("N47E011.hgt"));
            z.write(new byte[]{0x02, 0x58, 0x02, 0x59});
        }
        File dst = new File(tmp.getRoot(), "N47E011.hgt.zip");
        XClient client = new XClient();
        client.setHost("127.0.0.1");
        client.setPort(server.x_port());
        assertTrue(client.getFile("/data/SRTM3/all/N47E011.hgt.zip", dst));
        client.disconnect();
        assertArrayEquals(Files.readAllBytes(tile.toPath()), Files.readAllBytes(dst.toPath()));
        File none = new File(tmp.getRoot(), "N48E011.hgt.zip");
        assertFalse(client.getFile("/data/SRTM3/all/N48E011.hgt.zip", none));
        assertFalse(none.exists());
    }
}
