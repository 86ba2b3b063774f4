/*
 * Shows ToastActivity with a title, a text and a 3000 ms duration, and checks that both strings
 * are on screen. It then advances the main looper to show that the activity closes itself once the
 * duration is over, and not before.
 */
package com.cyratia.share.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cyratia.Screen;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ToastActivityTest {

    @Test public void showsTitleAndTextForItsDuration() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ToastActivity.class)
            .putExtra("title", "Track saved").putExtra("text", "2024-05-01 10:20").putExtra("duration", 3000);
        ToastActivity a = Robolectric.buildActivity(ToastActivity.class, i).setup().get();
        String shown = Screen.texts(a);
        assertTrue(shown.contains("Track saved") && shown.contains("2024-05-01 10:20"));
        // 1000 ms in, the activity is still showing.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertFalse(a.isFinishing());
        // Another 2500 ms brings the total to 3500 ms, past the 3000 ms duration.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertTrue(a.isFinishing());
    }
}
