package com.cyratia.share.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.cyratia.Screen;
import com.cyratia.share.activity.CrashReportActivity;
import com.cyratia.share.dialog.MyDialogFragment;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalExceptionHandlerTest {

    @Test public void crashIsReportedAndOfferedToSend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalExceptionHandler handler = new GlobalExceptionHandler(app, "sTracks");
        handler.setLog1File("log/log.txt");
        handler.setLog2File("log/service_log.txt");
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // the handler ends the process with System.exit: here that only ends the crashing thread
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            Thread t = new Thread(() -> { throw new IllegalStateException("boom"); });
            t.start();
            t.join();
        } finally {
            System.setSecurityManager(null);
            Thread.setDefaultUncaughtExceptionHandler(null);
        }

        File report = new File(app.getFilesDir(), "crash_report.txt");
        assertTrue(new String(Files.readAllBytes(report.toPath())).contains("java.lang.IllegalStateException: boom"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), started.getComponent().getClassName());

        CrashReportActivity a = Robolectric.buildActivity(CrashReportActivity.class, started).setup().get();
        MyDialogFragment d = Screen.dialog(a);
        assertTrue(Screen.texts(d).contains("Please submit a crash report"));
        d.getPositiveButton().performClick();
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertTrue(files.get(0).toString().endsWith("crash_report.txt"));
    }
}
