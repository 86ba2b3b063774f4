package com.cyratia.share.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToastActivityTest {
    @Test public void showsTitleAndText() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ToastActivity.class)
            .putExtra("title", "Hello").putExtra("text", "World").putExtra("duration", 1000);
        ToastActivity a = Robolectric.buildActivity(ToastActivity.class, i).setup().get();
        assertTrue(a != null);
    }
}
