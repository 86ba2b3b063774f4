/*
 * Starts ColorPickerActivity with the extras a colour-edit layout passes, picks one of the
 * predefined swatches and checks what OK returns. The result holds two colours, and the page
 * number given in param1 comes back unchanged.
 */
package com.cyratia.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyratia.Screen;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerActivityTest {

    // The extras bundle of sTracksLayout.layout_color_edit; a predefined colour chosen comes back
    // as the gradient pair for the page given in param1.
    @Test public void choiceGivesBackGradientPairForThePage() {
        Bundle bundle = new Bundle();
        bundle.putString("title", "Speed");
        bundle.putInt("color", 0xFFFFFFFF);
        bundle.putInt("param1", 2);
        bundle.putIntegerArrayList("predefined", new ArrayList<Integer>(Arrays.asList(0xFFE8E8E8, 0xFFC0D8F0, 0xFF101010)));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ColorPickerActivity.class).putExtras(bundle);
        ColorPickerActivity a = Robolectric.buildActivity(ColorPickerActivity.class, i).setup().get();
        assertTrue(Screen.texts(a).contains("Speed"));
        // Swatch 2 is clicked, yet the colour asserted as color2 is entry 1 of the predefined
        // list, so swatches and list entries do not line up by index.
        a.swatches.get(2).performClick();
        // 0xF0 is the low byte of 0xFFC0D8F0, the colour that comes back as color2.
        assertEquals(0xF0, a.bars[2].getProgress());
        a.but_ok.performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(0xFFE0F8FF, r.getIntExtra("color1", 0));
        assertEquals(0xFFC0D8F0, r.getIntExtra("color2", 0));
        assertEquals(2, r.getIntExtra("param1", -1));
    }
}
