/*
 * Dialog click listener that passes every press, whatever the button, to the rateApp method of the
 * BlogsActivity given at construction.
 */
package com.lorrolor;

import android.content.DialogInterface;

class BlogsRateAppDialogListener implements DialogInterface.OnClickListener {
    final BlogsActivity blogsActivity;

    BlogsRateAppDialogListener(final BlogsActivity activity) {
        super();
        this.blogsActivity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        this.blogsActivity.rateApp();
    }
}
