/*
 * Dialog button handler that calls rateApp on the MainActivity given at construction, whichever
 * button of the dialog was pressed.
 */
package com.lorrolor;

import android.content.DialogInterface;

class RateAppDialogListener implements DialogInterface.OnClickListener {

    final MainActivity mainActivity;
    
    RateAppDialogListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        mainActivity.rateApp();
    }
}
