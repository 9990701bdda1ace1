package com.sollavo.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.v2.activities.ReportProblemActivity;
import com.sollavo.v2.activities.TabsBaseActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/** J38: "Report a problem" in the "more" menu sends the user's message with the phone's log to the server. */
@RunWith(RobolectricTestRunner.class)
public class ReportProblemTest {

    @Rule
    public AppRule rule = new AppRule();

    private ReportProblemActivity openForm() throws Exception {
        rule.phone.startActivity(new Intent(rule.phone.app, TabsBaseActivity.class));
        // The menu is opened only once the client features have loaded.
        AppRule.waitFor(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        rule.phone.settle();
        rule.phone.top().findViewById(R.id.moreMenuItem).performClick();
        rule.phone.settle();
        ArrayList<View> entry = new ArrayList<>();
        // The "more" menu is a dialog, and its entry is found by its text; the first match is
        // clicked.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(entry, "Report a problem", View.FIND_VIEWS_WITH_TEXT);
        entry.get(0).performClick();
        rule.phone.settle();
        return (ReportProblemActivity) rule.phone.top();
    }

    private String send(ReportProblemActivity form) throws Exception {
        ((EditText) form.findViewById(R.id.report_email)).setText("ann@example.com");
        ((EditText) form.findViewById(R.id.report_message)).setText("The stream stops");
        form.findViewById(R.id.report_send).performClick();
        TextView result = form.findViewById(R.id.report_result);
        // The result text stays empty until the send has an answer, so it is polled after a short
        // wait.
        rule.phone.waitSeconds(1);
        AppRule.waitFor(() -> result.getText().length() > 0);
        return result.getText().toString();
    }

    @Test
    public void reportGoesToTheServerWithTheMessageAndThePhonesLog() throws Exception {
        // The test needs LOGCAT_BUFFER set to a writable file; that file is the phone's log, which
        // the report copies.
        Files.write(Paths.get(System.getenv("LOGCAT_BUFFER")), "E/Player: the stream stopped\n".getBytes());
        ReportProblemActivity form = openForm();
        assertEquals("Thank you, your report was sent", send(form));
        String body = rule.server.received("report").get(0);
        assertTrue(body.contains("ann@example.com"));
        assertTrue(body.contains("The stream stops\n"));
        // The report carries the app's version name.
        assertTrue(body.contains("Version name: 5.6.5"));
        assertTrue(body.contains("E/Player: the stream stopped"));
        // The log's copy is deleted once the report has been sent.
        assertFalse(new File(form.getExternalFilesDir(null), "logs/serverLogs.log").exists());
    }

    @Test
    public void reportFailsWhenTheLogCannotBeCopied() throws Exception {
        ReportProblemActivity form = openForm();
        // The log's copy cannot be written: a folder takes its place
        new File(form.getExternalFilesDir(null), "logs/serverLogs.log").mkdirs();
        // A failed copy gives the same result text as a server failure.
        assertEquals("The report could not be sent", send(form));
    }

    @Test
    public void reportFailsWhenTheServerIsStopped() throws Exception {
        ReportProblemActivity form = openForm();
        rule.server.stop();
        assertEquals("The report could not be sent", send(form));
    }
}
