/*
 * Dialog button handler that, on any button, starts an email to ownerEmail with the subject
 * "Survey Feedback" and an empty body through CommonFunctions.sendEmail, using the activity passed
 * as act.
 */
package com.lorrolor;

import android.content.DialogInterface;

class SurveyFeedbackListener implements DialogInterface.OnClickListener {

    final MainActivity mainActivity;
    final MainActivity activity;
    final String ownerEmail;
    
    SurveyFeedbackListener(MainActivity mainActivity, MainActivity act, String oEmail) {
        this.mainActivity = mainActivity;
        activity = act;
        ownerEmail = oEmail;
    }
    
    @Override public void onClick(DialogInterface dialog, int which) {
        CommonFunctions.sendEmail(activity, ownerEmail, "Survey Feedback", "");
    }
}
