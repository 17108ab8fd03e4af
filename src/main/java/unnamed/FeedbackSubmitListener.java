/*
 * Click handler for a feedback screen. It takes two selected positions and a text from the
 * UmengFeedback instance it holds, passes them to UmengFeedback's static methods, stores the
 * result back on that instance, then calls finish() on it.
 */
package unnamed;

import android.view.View;

import com.mobclick.android.UmengFeedback;

public final class FeedbackSubmitListener implements View.OnClickListener {
    final UmengFeedback feedback;

    public FeedbackSubmitListener(UmengFeedback feedback) {
        this.feedback = feedback;
    }

    @Override
    public final void onClick(View view) {
        int contentIndex = UmengFeedback.a(feedback).getSelectedItemPosition();
        int contactIndex = UmengFeedback.b(feedback).getSelectedItemPosition();
        String content = UmengFeedback.c(feedback).getText().toString();

        UmengFeedback.a(feedback, UmengFeedback.a(this.feedback, contentIndex, contactIndex, content));
        UmengFeedback.D().a(UmengFeedback.d(this.feedback));
        this.feedback.finish();
    }
}
