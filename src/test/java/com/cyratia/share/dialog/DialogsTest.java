/*
 * Drives the app's dialog, popup and toast wrappers on a Robolectric activity. Each test registers
 * lambdas or overridden handlers that append a tag to the shared chosen list, clicks the views,
 * then compares the list with the expected order. Views are read only after the main looper has
 * been idled or the dialog has been fetched through Screen.
 */
package com.cyratia.share.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.Screen;
import com.cyratia.stracks.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own started activity and an
     * empty chosen list.
     */
    FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    List<String> chosen = new ArrayList<>();

    @Test public void myDialogShowsItemsAndReportsTheChoice() {
        MyDialog d = new MyDialog(activity, "Sensor");
        d.setItems(new String[] { "Heart rate", "Power" }, (dlg, which) -> chosen.add("item " + which));
        d.setNegativeButton("Cancel", (dlg, which) -> chosen.add("cancel"));
        d.show();
        // Runs the work queued on the main looper so the shown dialog's views exist before they
        // are read.
        ShadowLooper.idleMainLooper();
        assertTrue(Screen.texts(d).contains("Sensor\nHeart rate\nPower"));
        ListView list = d.getListView();
        // Position 1 reaches the item handler as which = 1, adding "item 1"; the cancel click then
        // adds "cancel", giving that order.
        list.performItemClick(list.getChildAt(1), 1, 1);
        d.getNegativeButton().performClick();
        assertEquals(List.of("item 1", "cancel"), chosen);
    }

    @Test public void confirmDialogReportsOkAndCancel() {
        for (int button = 0; button < 2; button++) {
            // A new ConfirmDialog is made on each pass: pass 0 clicks the positive button ("ok"),
            // pass 1 the negative one ("cancel").
            new ConfirmDialog(activity, "Delete", "Delete <b>track</b>?") {
                @Override public void positiveHandler() { chosen.add("ok"); }
                @Override public void negativeHandler() { chosen.add("cancel"); }
            }.show();
            MyDialogFragment d = Screen.dialog(activity);
            // The b tags of the message are not part of the shown text, only its words.
            assertTrue(Screen.texts(d).contains("Delete track?"));
            (button == 0 ? d.getPositiveButton() : d.getNegativeButton()).performClick();
        }
        assertEquals(List.of("ok", "cancel"), chosen);
    }

    @Test public void progressDialogShowsProgressAndItsButton() {
        MyProgressDialog p = new MyProgressDialog(activity);
        p.setMessage("Downloading tiles");
        p.setProgressNumberFormat("%d/%d");
        p.setMax(40);
        p.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, "Cancel", (dlg, which) -> chosen.add("cancel"));
        p.show();
        ShadowLooper.idleMainLooper();
        // 10 and then +5 give 15, which the "%d/%d" format shows against the maximum 40 as
        // "15/40".
        p.setProgress(10);
        p.incrementProgressBy(5);
        assertTrue(Screen.texts(p).contains("Downloading tiles\n15/40"));
        p.getPositiveButton().performClick();
        assertEquals(List.of("cancel"), chosen);
    }

    @Test public void popupMenuReportsTheItemId() {
        View anchor = new View(activity);
        activity.setContentView(anchor);
        MyPopupMenu m = new MyPopupMenu(activity) {
            @Override public void callMenuAction(View v, int pos, int id) { chosen.add(pos + ":" + id); }
        };
        m.setAnchorView(anchor);
        m.add("Tracks", R.drawable.folder48, 11);
        m.add("Courses", 0, 16);
        m.show();
        ShadowLooper.idleMainLooper();
        assertEquals("Courses", m.getName(1));
        // Item 1 is "Courses", added with id 16, so the overridden callMenuAction records "1:16".
        m.popup.performItemClick(1);
        assertEquals(List.of("1:16"), chosen);
    }

    @Test public void toastShowsItsText() {
        new MyToast(activity, "Track saved.", R.drawable.tv_back_white1).show();
        new MyToast(activity, "GPS lost.", 0).show_long();
        // The latest toast is the second one, and its text sits in the first child of its view.
        assertEquals("GPS lost.", ((TextView) ((android.view.ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText());
        // Both show and show_long register a shown toast, giving 2.
        assertEquals(2, shadowOf(activity.getApplication()).getShownToasts().size());
    }
}
