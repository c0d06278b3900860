/*
 * Keyboard helper for the forms: hides the on-screen keyboard from whatever view of the activity
 * has focus (or from the window itself when nothing has focus).
 */
package com.lorrolor.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboardUtils {

    private SoftKeyboardUtils() {
    }

    public static void HideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            focused = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }
}
