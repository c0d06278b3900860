package com.lorrolor;

import android.content.DialogInterface;

class BlogsActivity$3 implements DialogInterface.OnClickListener {
    final BlogsActivity blogsActivity;

    BlogsActivity$3(final BlogsActivity activity) {
        super();
        this.blogsActivity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
    }
}
