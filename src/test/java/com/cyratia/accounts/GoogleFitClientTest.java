/*
 * Runs a GoogleFitClient inside a Robolectric activity, with its acknowledgements and toasts
 * collected in one list and its duplicate handler's calls in another. One one-hour biking session
 * is uploaded three times: the first upload is reported, the second with the same times reaches
 * the duplicate handler instead, and after the session is deleted the third is reported as
 * inserted again.
 */
package com.cyratia.accounts;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleFitClientTest {
    @Test public void sessionIsInsertedDuplicateDetectedAndDeleted() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<String> said = new ArrayList<>();
        final List<String> duplicates = new ArrayList<>();
        final GoogleFitClient fit = new GoogleFitClient(activity) {
            @Override public void ack(String title, String message) { said.add(message); }
            @Override public void toast(String s) { said.add(s); }
            // The second upload ends here, and the assertions show it adds nothing to said.
            @Override public boolean duplicate_handler(String id, long start, long end) {
                duplicates.add(id + " " + start + " " + end);
                return true;
            }
        };
        final long t1 = 1714557600000L, t2 = t1 + 3600000L;
        Runnable upload = () -> fit.insertBikingSession("2024-05-01-10-00", t1, t2, 36000f, 10f);
        fit.connectSilent();
        fit.connect(upload);
        fit.connect(upload);
        assertEquals("[Session inserted:\n2024-05-01-10-00]", said.toString());
        // The duplicate's id is the prefix stracks- followed by the start time in milliseconds,
        // the same id deleteSession is given below.
        assertEquals("[stracks-" + t1 + " " + t1 + " " + t2 + "]", duplicates.toString());

        fit.deleteSession("stracks-" + t1, t1, t2);
        fit.connect(upload);
        assertEquals("[Session inserted:\n2024-05-01-10-00, Google Fit: session deleted, Session inserted:\n2024-05-01-10-00]",
            said.toString());
    }
}
