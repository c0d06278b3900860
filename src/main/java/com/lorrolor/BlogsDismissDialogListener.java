/*
 * Dialog click listener whose onClick has an empty body, so a press does nothing beyond what the
 * dialog itself does.
 */
package com.lorrolor;

import android.content.DialogInterface;

class BlogsDismissDialogListener implements DialogInterface.OnClickListener {
    final BlogsActivity blogsActivity;

    BlogsDismissDialogListener(final BlogsActivity activity) {
        super();
        this.blogsActivity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
    }
}
