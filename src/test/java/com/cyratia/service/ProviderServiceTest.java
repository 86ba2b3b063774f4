/*
 * Drives ProviderService the way a paired watch would: a peer agent connects, sends text commands
 * and reads the replies. The START command must produce start intents for DataService. Robolectric
 * only records started services, so the test takes those intents off the application and feeds
 * them to one DataService controller, then checks that a single "start" track broadcast went out.
 * Five simulated GPS fixes a second apart must then show up both in the current track file and as
 * a distance on the watch's first page.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.cyratia.Screen;
import com.samsung.android.sdk.accessory.SAPeerAccessory;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ProviderServiceTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** What the watch got for its command (the phone answers from its own thread). */
    static String ask(SAPeerAgent watch, String cmd) throws InterruptedException {
        // Taking the count before sending makes index n the reply to this command, even when
        // earlier replies are still in the list.
        int n = watch.received.size();
        watch.send(cmd);
        Screen.await(() -> watch.received.size() > n);
        return watch.received.get(n);
    }

    @Test
    public void watchGetsPagesAndStartsATrack() throws Exception {
        DataServiceSensorsTest.prepare(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        app.getSharedPreferences("sTracksPrefsFile", 0).edit().putString("user", "anna").commit();
        final List<String> cmds = new Vector<String>();
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                cmds.add(i.getStringExtra("value"));
            }
        }, new IntentFilter(ProviderService.TRACK_CMD), Context.RECEIVER_NOT_EXPORTED);
        ProviderService ps = Robolectric.buildService(ProviderService.class).create().get();
        SAPeerAgent watch = new SAPeerAgent(new SAPeerAccessory("SM-R600", "Galaxy Watch"));
        watch.connect(ps);
        // The reply must start with the provider prefix and the user name stored above, and end in
        // ":3".
        assertTrue(ask(watch, "GET PROVIDER").matches("Provider:anna:.*:3"));
        assertTrue(ask(watch, "GET 0").contains("onclick='startTrack()'>START</button>"));

        watch.send("START");
        Screen.await(() -> !cmds.isEmpty());   // broadcast once DataService has its three commands
        ServiceController<DataService> ds = null;
        // The first intent creates the service; later ones reach the same instance through
        // withIntent, so all three commands go to one DataService.
        for (String cmd : new String[] {"connect", "begin", "start"}) {  // the service as Android starts it
            Intent intent = shadowOf(app).getNextStartedService();
            assertEquals(cmd, intent.getStringExtra("cmd"));
            ds = ds == null ? Robolectric.buildService(DataService.class, intent).create() : ds.withIntent(intent);
            ds.startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast, carrying "start", after all three commands.
        assertEquals(List.of("start"), cmds);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Each step adds 0.0001° of latitude, about 11.1 m, and advances the looper by one second.
        for (int i = 0; i < 5; i++) {  // 11 m a second northwards
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(48.0 + i * 0.0001);
            loc.setLongitude(11.0);
            loc.setAccuracy(5);
            // Each fix is stamped with the current elapsed-realtime clock, which the one-second
            // idle moves on between fixes.
            loc.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(loc);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        List<String> gps = Files.readAllLines(new File(app.getFilesDir(), "gps/current_track.gps").toPath());
        // Index 3 is the fourth line of the file.
        assertTrue(gps.get(3), gps.get(3).startsWith("#start "));
        // Both arguments call ask, so two GET 0 commands go out; the first reply only serves as
        // the failure message. Five fixes give four gaps, hence 44.
        assertTrue(ask(watch, "GET 0"), ask(watch, "GET 0").contains(">44</td>"));  // 4 x 11.1 m
        assertTrue(ask(watch, "GET 1").contains("No ANT+ Sensor connected to phone."));
        watch.close();
    }
}
