/*
 * Checks the analytics click listeners and the update thread against test doubles of the agent
 * classes. Each action is run directly on the test thread, and its effect is read back from what
 * the doubles record: the last file handed over, the last report client, an update flag, or the
 * last feedback received.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mobclick.android.MobclickAgent;
import com.mobclick.android.UmengFeedback;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class AnalyticsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void fileSendHandsTheFileToTheAgent() {
        final File file = new File("update.apk");
        new FileSendClickListener(this.context, file).onClick(null, 0);
        // Only the last recorded file is compared, so entries left by earlier tests don't matter.
        assertSame(file, MobclickAgent.files.get(MobclickAgent.files.size() - 1));
    }

    @Test
    public void reportSendsAClientWithKeyAndChannel() {
        new ReportClickListener(this.context, "key", "channel").onClick(null, 0);
        // The newest report client must carry exactly the key and channel the listener was built
        // with.
        final com.mobclick.android.a client = com.mobclick.android.a.reports.get(com.mobclick.android.a.reports.size() - 1);
        assertEquals("key", client.appKey);
        assertEquals("channel", client.channel);
    }

    @Test
    public void updateCheckSetsTheFlagWhenTheStateDiffers() {
        final com.mobclick.android.a client = new com.mobclick.android.a(this.context, "key", "", "", "", "channel");
        new UpdateCheckThread(client).run();
        // run is called directly rather than started, so the flag must already be set when it
        // returns.
        assertTrue(client.updateFlag);
    }

    @Test
    public void feedbackSubmitHandsTheFeedbackOnAndCloses() throws Exception {
        final UmengFeedback feedback = Robolectric.buildActivity(UmengFeedback.class).setup().get();
        UmengFeedback.c(feedback).setText("hello");
        new FeedbackSubmitListener(feedback).onClick(null);
        final JSONObject sent = UmengFeedback.D().received.get(UmengFeedback.D().received.size() - 1);
        assertEquals("hello", sent.getString("text"));
        // Submitting must also finish the feedback activity, not only pass the text on.
        assertTrue(feedback.isFinishing());
    }
}
