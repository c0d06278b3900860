/*
 * Dialog button listener that starts an email to the owner address, with subject "Survey Feedback"
 * and an empty body, through CommonFunctions.sendEmail from the target activity.
 */
package com.lorrolor;

import android.app.Activity;
import android.content.DialogInterface;

class BlogsSurveyFeedbackListener implements DialogInterface.OnClickListener {
    final BlogsActivity blogsActivity;
    final Activity finalActivity;
    final String ownerEmail;

    BlogsSurveyFeedbackListener(final BlogsActivity activity, final Activity targetActivity, final String strOwnerEmail) {
        super();
        this.blogsActivity = activity;
        this.finalActivity = targetActivity;
        this.ownerEmail = strOwnerEmail;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The which argument is not checked, so any button wired to this listener sends.
        CommonFunctions.sendEmail(this.finalActivity, this.ownerEmail, "Survey Feedback", "");
    }
}
