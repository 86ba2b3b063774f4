package com.cyratia.share.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.Screen;
import com.cyratia.stubs.WebServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void newerVersionIsOfferedEqualIsNot() throws Exception {
        File version = new File(tmp.newFolder("web", "stracks"), "version.txt");
        WebServer server = new WebServer(0, version.getParentFile().getParentFile());
        try {
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            SoftwareUpdate update = new SoftwareUpdate(activity, activity.getFilesDir(), "stracks", "sTracks", 1793 * 0.001f);
            update.set_host("127.0.0.1:" + server.getPort());
            update.set_update_dir("stracks");

            Files.write(version.toPath(), "1.793\n".getBytes());
            update.updateRemoteVersion();
            assertFalse(update.update_dialog(false, -1.0f));

            Files.write(version.toPath(), "1.794\n".getBytes());
            update.updateRemoteVersion();
            assertTrue(update.update_dialog(false, -1.0f));
            shadowOf(Looper.getMainLooper()).idle();
            String shown = Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertTrue(shown, shown.contains("sTracks Update") && shown.contains("New version: 1.794"));
        } finally {
            server.stop();
        }
    }
}
