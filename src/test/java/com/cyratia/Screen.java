package com.cyratia;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.dialog.MyDialogFragment;
import com.cyratia.widgets.DataView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** What a screen shows, for tests: the visible texts of a window (data fields as label, value and unit), and the dialog on
 * top; and a wait for what worker threads do. */
public class Screen {

    public static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        if (v instanceof DataView) return field(v, "label") + " " + field(v, "value") + " " + field(v, "unit") + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static String field(View v, String name) {
        try {
            Field f = DataView.class.getDeclaredField(name);
            f.setAccessible(true);
            Object o = f.get(v);
            return o == null ? "" : o.toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static String texts(Activity a) {
        ShadowLooper.idleMainLooper();
        return texts(a.getWindow().getDecorView());
    }

    /** The last MyDialog shown on the activity (its window's texts through texts(dialog.getDialog()...)). */
    public static MyDialogFragment dialog(FragmentActivity a) {
        ShadowLooper.idleMainLooper();
        MyDialogFragment last = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof MyDialogFragment) last = (MyDialogFragment) f;
        return last;
    }

    public static String texts(MyDialogFragment d) {
        return texts(d.getDialog().getWindow().getDecorView());
    }

    /** Runs the main looper until cond holds, for at most 20 s; whether it holds. */
    public static boolean await(BooleanSupplier cond) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !cond.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper();
        }
        return true;
    }
}
