/*
 * Dialog button handler whose onClick takes no action, leaving a button press to the dialog's own
 * default handling.
 */
package com.lorrolor;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

    final MainActivity mainActivity;
    
    DismissDialogListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
