/*
 * Renders the About page as an HTML string in a WebView: an owner image, the owner description and
 * the app version. The page is styled by an owner link color and an optional dark theme.
 * setPageContent runs once from onCreateView with the fresh view and again from onPageSelected.
 * onPageSelected also sets the action bar title from preferences and logs an analytics event.
 */
package com.lorrolor;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class AboutFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.about, container, false);
        setPageContent(v);

        return v;
    }

    public void onPageSelected() {
        // Passing null makes setPageContent fall back to getView(). Before the view exists it
        // returns without doing anything.
        setPageContent(null);
        if (getActivity() != null) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String sTab = prefs.getString("TAB_ABOUT", getString(R.string.tabAbout));
                ab.setTitle(sTab);
            }
        }
        CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(),getString(R.string.GA_ABOUT));
    }

    private void setPageContent(View v) {
        if (v == null) {
            v = getView();
        }
        if (v == null) {
            return;
        }

        WebView w = (WebView) v.findViewById(R.id.webView);
        w.setWebChromeClient(new WebChromeClient());
        w.getSettings().setAllowUniversalAccessFromFileURLs(false);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sDescription = pref.getString("OWNER_DESCRIPTION", getActivity().getResources().getString(R.string.description));
        // Line breaks become HTML breaks, so "Hi\nThere" becomes "Hi<br />There". An empty stored
        // description falls back to the resource text.
        sDescription = sDescription.replaceAll("\n", "<br />");
        if (sDescription.equalsIgnoreCase("")) {
            sDescription = getResources().getString(R.string.description);
        }

        String sHTML;
        // The stored secondary color is written after a '#', so it is expected without one:
        // "3366CC" gives link="#3366CC". An empty value leaves the link color unset.
        String owner_sec_color = pref.getString("OWNER_SECCOLOR", getActivity().getResources().getString(R.string.owner_sec_color));
        if(owner_sec_color == null || owner_sec_color.equalsIgnoreCase("")) {
            // The body tag is left open so dark-theme attributes can be appended. It is closed
            // with '>' further down.
            sHTML = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">" +
                    "<html><head><title></title></head><body ";
        }
        else {
            //Owner secondary color used as link color
            sHTML = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">" +
                    "<html><head><title></title></head><body link=\"#" + owner_sec_color + "\"";
        }
        if(getResources().getString(R.string.bDarkTheme).equals("Y")) {
            //Set dark colors for Theme
            Log.v(getClass().getSimpleName(), "Set Dark Theme");
            sHTML = sHTML + " bgcolor=\"black\" text=\"white\" ";
            w.setBackgroundColor(Color.BLACK);
        }
        sHTML = sHTML + ">";
        // The image file name joins the userid and username resources with '-' and adds ".jpg".
        sHTML = sHTML + "<center><img src=\"https://www.media-site.example/images/users/" +
                getResources().getString(R.string.userid) +
                "-" +
                getResources().getString(R.string.username) +
                ".jpg\" border=\"0\" /></center><br/><br/>";
        sHTML = sHTML + sDescription;
        try {
            // If the package lookup fails, the version line is left out and the page still loads.
            sHTML = sHTML + "<br/><br/><br/><br/><center>Version " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName + "</center><br/>";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        sHTML = sHTML + "</body></html>";

        // Loads the page straight from the built string with an empty base URL and history URL.
        w.loadDataWithBaseURL("", sHTML, "text/html", "UTF-8", "");
    }

}
