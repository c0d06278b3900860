/*
 * Static helpers shared across screens: SQL quote escaping, email validation and sending, reading
 * keys from a keys.properties resource on the class path, connectivity checks with a snackbar
 * notice, collapsing runs of spaces, and logging analytics events. None of the methods uses
 * instance state, and getInstance returns a singleton created eagerly at class load.
 */
package com.lorrolor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.util.Properties;

public class CommonFunctions {

    private static CommonFunctions ourInstance = new CommonFunctions();
    public static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 100;
    public static String strCurrentDownload = "";

    //returns the input with all quotes escaped so that SQLite can accept it.  SQLite needs two quotes when a quote is to be passed as input.
    public static String formatSQL(String strInput) {
        String strOut = "";

        if (strInput == null) {
            return strOut;
        }

        // For example, O'Brien becomes O''Brien; null input returns an empty string rather than
        // null.
        strOut = strInput.replace("'", "''");

        return strOut;
    }

    //returns true if char sequence passed in is a valid email address
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            // The whole sequence must match the platform's email pattern, so surrounding spaces
            // make it invalid.
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static CommonFunctions getInstance() {
        return ourInstance;
    }


    /** Opens a chooser to send an email with the given subject and body */
    public static void sendEmail(final Activity activity, final String strEmail, final String strSubject, final String strBody) {

        if (activity == null) {
            Log.e("CommonFunctions", "sendEmail: Activity is null");
            return;
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        // strEmail must not be null. An empty address puts an empty string, rather than a
        // one-element array, into EXTRA_EMAIL.
        if (!strEmail.equals("")) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{strEmail});
        } else {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, strBody);

        // The message/rfc822 type limits the chooser to apps that declare support for email
        // messages.
        emailIntent.setType("message/rfc822");

        activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    /**
     * Retrieves a property from the keys.properties file
     * @param activity The Activity
     * @param strKey The string key
     * @return The key's value as string
     */
    public static String getAPIKey(final Activity activity, final String strKey) {
        if (activity == null) return "";
        String strReturn = "";

        try {
            if (activity.getClass().getClassLoader() == null) return "";

            Properties prop = new Properties();
            InputStream inputStream = activity.getClass().getClassLoader().getResourceAsStream("keys.properties");

            if (inputStream != null) {
                try {
                    prop.load(inputStream);
                } finally {
                    inputStream.close();
                }
            } else {
                return strReturn;
            }

            strReturn = prop.getProperty(strKey);

        } catch (final Exception e) {
            e.printStackTrace();
        }

        if (strReturn == null)
            strReturn = "";

        return strReturn;
    }

    /**
     * Retrieves a property from the keys.properties file
     * @param context The context
     * @param strKey The string key
     * @return The key's value as string
     */
    public static String getAPIKey(final Context context, final String strKey) {
        if (context == null) return "";
        String strReturn = "";

        try {
            if (context.getClass().getClassLoader() == null) return "";

            Properties prop = new Properties();
            InputStream inputStream = context.getClass().getClassLoader().getResourceAsStream("keys.properties");

            if (inputStream != null) {
                try {
                    prop.load(inputStream);
                } finally {
                    inputStream.close();
                }
            } else {
                return strReturn;
            }

            strReturn = prop.getProperty(strKey);

        } catch (final Exception e) {
            e.printStackTrace();
        }

        if (strReturn == null)
            strReturn = "";

        return strReturn;
    }

    public static void NotifyNoInternet(final View v, final int stringResId) {
        final Context context = v.getContext();

        // The given string resource is formatted into no_internet_message as its argument and
        // shown for Snackbar.LENGTH_LONG. v must be non-null, since its context is read first.
        Snackbar.make(v, context.getString(R.string.no_internet_message, context.getString(stringResId)),
                Snackbar.LENGTH_LONG).show();
    }

    public static boolean HasInternetConnection(final Context context) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns true only when an active network exists and is both available and connected; a
        // missing service or no active network gives false.
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }


    /**
     * iterates through the input string and only allows one space to be continuously allowed in the string.
     */
    public static String removeExtraSpaces(String strInput) {

        String strReturn = "";
        StringBuilder outputStringBuilder = new StringBuilder();
        char chrC;
        boolean bSpaceAdded = false;

        if (strInput == null || strInput.equalsIgnoreCase("")) {
            return strReturn;
        }

        // Only the plain space character is collapsed, so "a   b  c" becomes "a b c". Leading or
        // trailing runs shrink to one space rather than being removed. Tabs and newlines are
        // copied as they are and end a run.
        for (int i = 0; i < strInput.length(); i++) {
            chrC = strInput.charAt(i);

            if (chrC != ' ') {
                outputStringBuilder.append(chrC);
                bSpaceAdded = false;
            } else {
                if (!bSpaceAdded) {

                    outputStringBuilder.append(chrC);

                    //skip any further spaces in this run
                    bSpaceAdded = true;
                }
            }
        }

        strReturn = outputStringBuilder.toString();

        return strReturn;
    }

    /**
     * Sends two events per call. The first is named by the username resource and carries the
     * screen name under the GA_SCREEN_NAME key. The second is a standard SCREEN_VIEW with screen
     * name and class, plus the username under that same key. A null context logs nothing.
     */
    public static void FirebaseLogEvent(Context context, String strScreenClass, String strScreenName) {
        if (context == null) return;
        FirebaseAnalytics mAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString(context.getString(R.string.GA_SCREEN_NAME), strScreenName);
        mAnalytics.logEvent(context.getString(R.string.username), params);


        Bundle params2 = new Bundle();
        params2.putString(FirebaseAnalytics.Param.SCREEN_NAME, strScreenName);
        params2.putString(FirebaseAnalytics.Param.SCREEN_CLASS, strScreenClass);
        params2.putString(context.getString(R.string.GA_SCREEN_NAME), context.getString(R.string.username));
        mAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params2);
    }
}
