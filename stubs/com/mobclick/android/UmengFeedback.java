/*
 * Builds a screen of two spinners and a text field, then hands them out through static accessors.
 * It stores one JSON object per screen, and the shared sink's a() collects objects in received
 * without sending them anywhere.
 */
package com.mobclick.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the analytics SDK's feedback screen: two choices and a text field. Submitted
 * feedback goes to D(), which keeps it in received; nothing is sent.
 */
public class UmengFeedback extends Activity {
    private static final Sink sink = new Sink();
    private Spinner content;
    private Spinner contact;
    private EditText text;
    private JSONObject feedback;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.content = new Spinner(this);
        this.contact = new Spinner(this);
        this.text = new EditText(this);
        final LinearLayout layout = new LinearLayout(this);
        layout.addView(this.content);
        layout.addView(this.contact);
        layout.addView(this.text);
        this.setContentView(layout);
    }

    public static Spinner a(final UmengFeedback feedback) {
        return feedback.content;
    }

    public static Spinner b(final UmengFeedback feedback) {
        return feedback.contact;
    }

    public static EditText c(final UmengFeedback feedback) {
        return feedback.text;
    }

    public static JSONObject a(final UmengFeedback feedback, final int content, final int contact, final String text) {
        try {
            return new JSONObject().put("content", content).put("contact", contact).put("text", text);
        }
        catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void a(final UmengFeedback feedback, final JSONObject json) {
        feedback.feedback = json;
    }

    public static JSONObject d(final UmengFeedback feedback) {
        return feedback.feedback;
    }

    public static Sink D() {
        return UmengFeedback.sink;
    }

    public static final class Sink {
        public final List<JSONObject> received = new ArrayList<JSONObject>();

        public void a(final JSONObject json) {
            this.received.add(json);
        }
    }
}
