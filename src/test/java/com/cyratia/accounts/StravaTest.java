package com.cyratia.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyratia.activity.StravaWebViewTest;
import com.cyratia.gpx.TrkReader;
import com.cyratia.stubs.WebServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StravaTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    WebServer server;
    CountDownLatch updated;
    Strava strava = new Strava() {
        @Override public void update(String access, String refresh, long expires, boolean first) {
            updated.countDown();
        }
    };

    static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"sTracks\""
        + " xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:tpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\">"
        + "<trk><name>Evening Ride</name><trkseg>"
        + "<trkpt lat=\"47.000000\" lon=\"11.000000\"><ele>600.0</ele><time>2024-05-01T10:00:00Z</time>"
        + "<extensions><tpx:TrackPointExtension><tpx:hr>120</tpx:hr></tpx:TrackPointExtension></extensions></trkpt>"
        + "<trkpt lat=\"47.001000\" lon=\"11.000000\"><ele>605.0</ele><time>2024-05-01T10:00:20Z</time>"
        + "<extensions><tpx:TrackPointExtension><tpx:hr>130</tpx:hr></tpx:TrackPointExtension></extensions></trkpt>"
        + "<trkpt lat=\"47.002000\" lon=\"11.000000\"><ele>603.0</ele><time>2024-05-01T10:00:40Z</time>"
        + "<extensions><tpx:TrackPointExtension><tpx:hr>140</tpx:hr></tpx:TrackPointExtension></extensions></trkpt>"
        + "</trkseg></trk></gpx>";

    @Before public void login() throws Exception {
        server = new WebServer(0, tmp.getRoot());
        updated = new CountDownLatch(1);
        strava.login(StravaWebViewTest.login_code(server));
        assertTrue(updated.await(10, TimeUnit.SECONDS));
    }

    @After public void stop() {
        server.stop();
    }

    @Test public void refreshRenewsTokens() throws Exception {
        String access = strava.getAccessToken(), refresh = strava.getRefreshToken();
        strava.setExpiration(System.currentTimeMillis() / 1000 + 100);   // as when the app starts hours later
        updated = new CountDownLatch(1);
        strava.refresh();
        assertTrue(updated.await(10, TimeUnit.SECONDS));
        assertNotEquals(access, strava.getAccessToken());
        assertNotEquals(refresh, strava.getRefreshToken());
        assertTrue(strava.getExpiration() > System.currentTimeMillis() / 1000 + 21000);
        String[] name = new String[3];
        strava.getCurrentAthlete(name);
        assertEquals("Demo", name[0]);
    }

    @Test public void rejectedTokenGivesEmptyList() {
        strava.setAccessToken("revoked");
        strava.loadAthleteTotals();
        assertTrue(strava.getError(), strava.getError().contains("401"));
        assertEquals(0, strava.getTrackList(1, 100).size());
    }

    @Test public void gpxUploadIsProcessedListedAndStreamedBack() throws Exception {
        File gpx = tmp.newFile("strava.gpx");
        Files.write(gpx.toPath(), GPX.getBytes("UTF-8"));
        strava.uploadActivity("Evening Ride", gpx, "gpx", "ride", "windy");
        String upload = strava.getResult();
        assertTrue(upload, upload.contains("\"error\":null,\"status\":\"Your activity is being processed.\","));
        String upload_id = upload.substring(6, upload.indexOf(','));
        for (int i = 0; i < 50 && !strava.getResult().contains("is ready"); i++) {
            Thread.sleep(100);
            strava.checkUploadStatus(upload_id);
        }
        assertTrue(strava.getResult(), strava.getResult().contains("\"status\":\"Your activity is ready.\","));

        strava.loadAthleteTotals();
        assertEquals(1, strava.getTotalTracks());
        assertEquals(222, strava.getTotalDistance());
        assertEquals(5, strava.getTotalAscent());
        ArrayList<String> list = strava.getTrackList(1, 100);
        assertEquals(1, list.size());
        assertTrue(list.get(0), list.get(0).startsWith("2024-05-01 10:00   0.2 km  0:00 h     5 m  20.0 km/h manual=false id="));

        File trk = tmp.newFile("2024-05-01-10-00.trk");
        strava.downloadActivity(list.get(0).substring(list.get(0).indexOf("id=") + 3), trk);
        assertEquals("", strava.getError());
        TrkReader track = new TrkReader(trk);
        assertTrue(track.readInfoLine(), track.readInfoLine().startsWith("name=Evening Ride;description=windy;time=40;"));
        track.read();
        assertEquals(3, track.number_of_points());
        assertEquals(222.4, track.getTotalDistance(), 0.5);
    }
}
