/*
 * Stand-in for SurveyMonkey's hosted survey screen, whose Android SDK no registry here serves. It fetches
 * the survey for a code from https://www.surveymonkey.com/r/<code> (the stand-in server, stubs/FeedServer.java),
 * shows its title and each question with its choices, and sends the chosen answers there. With the server's
 * answer it finishes with RESULT_OK and that answer as the extra "smRespondent"; Back finishes it without a result.
 */
package com.surveymonkey;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SurveyActivity extends Activity {
    public static final String SURVEY_CODE = "surveyCode";

    private final List<RadioGroup> questions = new ArrayList<>();
    private LinearLayout layout;
    private TextView message;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = "https://www.surveymonkey.com/r/" + getIntent().getStringExtra(SURVEY_CODE);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        message = new TextView(this);
        message.setText("Loading the survey…");
        layout.addView(message);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                // The reply is parsed as a JSON survey with a title and questions, whereas a real
                // surveymonkey.com/r/ link serves an HTML survey page.
                JSONObject survey = new JSONObject(call(null));
                runOnUiThread(() -> show(survey));
            } catch (Exception e) {
                runOnUiThread(() -> message.setText("The survey could not be loaded: " + e.getMessage()));
            }
        });
    }

    /**
     * The survey is built as native text views and radio groups, one group per question tagged
     * with its id, whereas SurveyMonkey's SDK shows the hosted survey page in a web view.
     */
    private void show(JSONObject survey) {
        try {
            message.setText(survey.getString("title"));
            JSONArray list = survey.getJSONArray("questions");
            for (int i = 0; i < list.length(); i++) {
                JSONObject question = list.getJSONObject(i);
                TextView text = new TextView(this);
                text.setText(question.getString("text"));
                layout.addView(text);
                RadioGroup group = new RadioGroup(this);
                group.setTag(question.getString("id"));
                JSONArray choices = question.getJSONArray("choices");
                for (int c = 0; c < choices.length(); c++) {
                    RadioButton choice = new RadioButton(this);
                    choice.setText(choices.getString(c));
                    group.addView(choice);
                }
                questions.add(group);
                layout.addView(group);
            }
            Button send = new Button(this);
            send.setText("Send");
            send.setOnClickListener(v -> send());
            layout.addView(send);
        } catch (Exception e) {
            message.setText("The survey could not be loaded: " + e.getMessage());
        }
    }

    private void send() {
        StringBuilder form = new StringBuilder();
        for (RadioGroup group : questions) {
            RadioButton checked = group.findViewById(group.getCheckedRadioButtonId());
            form.append(form.length() == 0 ? "" : "&").append(group.getTag()).append('=')
                    .append(checked == null ? "" : URLEncoder.encode(checked.getText().toString(), StandardCharsets.UTF_8));
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                String respondent = call(form.toString());
                runOnUiThread(() -> {
                    setResult(RESULT_OK, new Intent().putExtra("smRespondent", respondent));
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> message.setText(e.getMessage()));
            }
        });
    }

    /** GETs the survey (form null) or POSTs the answers; the server's refusal comes back as the exception's message. */
    private String call(String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!ok) throw new IOException(new JSONObject(body).optString("error", body));
            return body;
        }
    }
}
