/*
 * Click listener for a dialog button that takes no action of its own; onClick leaves the stored
 * BlogsActivity untouched.
 */
package com.lorrolor;

import android.content.DialogInterface;

class BlogsNoopDialogListener implements DialogInterface.OnClickListener {
    final BlogsActivity blogsActivity;

    BlogsNoopDialogListener(final BlogsActivity activity) {
        super();
        this.blogsActivity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
    }
}
