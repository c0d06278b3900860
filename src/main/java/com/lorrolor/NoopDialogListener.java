/*
 * Dialog button handler with an empty onClick; it holds a MainActivity reference but takes no
 * action on any button press.
 */
package com.lorrolor;

import android.content.DialogInterface;

class NoopDialogListener implements DialogInterface.OnClickListener {

    final MainActivity mainActivity;
    
    NoopDialogListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
