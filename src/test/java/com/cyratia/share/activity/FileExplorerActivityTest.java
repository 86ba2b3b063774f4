/*
 * Builds a small folder in app storage with one text file and one subfolder, then opens
 * FilePickerActivity on it with a ".txt" filter. Clicking the file's row must finish the activity
 * with RESULT_OK and the file's absolute path in the result. The helpers read the list only after
 * the main looper has run, and they find rows by file name rather than by a fixed position.
 */
package com.cyratia.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.cyratia.activity.FilePickerActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerActivityTest {

    File folder() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log");
        // mkdirs does not fail if the folder already exists, and the FileWriter replaces notes.txt
        // on each call.
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "notes.txt"))) { w.write("first line\nsecond line\n"); }
        new File(dir, "tracks").mkdir();
        return dir;
    }

    ListView list(Activity a) {
        // Idling first lets any posted work fill the list before it is read.
        ShadowLooper.idleMainLooper();
        return (ListView) a.findViewById(android.R.id.list);
    }

    /**
     * Items are File objects; a name that is not listed fails the test with an AssertionError
     * naming it.
     */
    int position(ListView lv, String name) {
        for (int i = 0; i < lv.getCount(); i++)
            if (((File) lv.getItemAtPosition(i)).getName().equals(name)) return i;
        throw new AssertionError(name + " not listed");
    }

    @Test public void pickerGivesBackTheChosenFile() throws Exception {
        File dir = folder();
        Intent in = new Intent(RuntimeEnvironment.getApplication(), FilePickerActivity.class).putExtra("file_path", dir.getPath())
            .putStringArrayListExtra("file_extensions", new ArrayList<>(Arrays.asList(".txt")));
        FilePickerActivity a = Robolectric.buildActivity(FilePickerActivity.class, in).setup().get();
        ListView lv = list(a);
        int pos = position(lv, "notes.txt");
        // Position and id are both the row index.
        lv.performItemClick(lv.getChildAt(pos), pos, pos);

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(new File(dir, "notes.txt").getAbsolutePath(), shadowOf(a).getResultIntent().getStringExtra("file_path"));
    }
}
