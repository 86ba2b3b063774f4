package com.cyratia;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.dialog.MyDialogFragment;

import org.robolectric.shadows.ShadowLooper;

/** What a screen shows, for tests: the visible texts of a window, and the dialog on top. */
public class Screen {

    public static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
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
}
