/*
 * Shows the owner's links as HTML in a WebView. The first onPageSelected call reads the cached XML
 * file and renders it at once. The cache callback then always starts a download of the same feed
 * through refresh(), passing the same cache file name. The downloaded copy replaces the page only
 * when its lastmod date is newer than the cached one's. bLoadedCache, bRefreshing, sCurMod and
 * sOwnerLinksLabel carry state between these callbacks. onCreateView must run before
 * onPageSelected, because the callbacks use the views it assigns.
 */
package com.lorrolor;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LinksFragment extends Fragment implements LoadCachedFileTask.LoadCachedFilesTaskDelegate,DownloadRSSTask.DownloadRSSTaskDelegate  {

    private LoadBannerTask bannerAd = null;
	private ProgressBar loadingBar;
	private WebView mWebView;
    private String mURL_XML_Links;
    /**
     * Set when the cache callback finds a cached file; it suppresses the
     * network error dialog.
     */
    private boolean bLoadedCache = false;
    /**
     * True from refresh() until downloadRSSComplete finishes; it decides whether an unchanged
     * download may replace the page.
     */
    private boolean bRefreshing = false;
    private boolean bFirstLoad = true;
	public static final String cacheFilename = "links.xml";
	private String sOwnerLinksLabel;
	/**
	 * lastmod text from the cached copy, compared against the downloaded one.
	 */
	private String sCurMod;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.links, container, false);

		if(getActivity() != null){
			loadingBar = rootView.findViewById(R.id.listProgressBar);
		
			mWebView = rootView.findViewById(R.id.webView);
			mWebView.setWebChromeClient(new WebChromeClient());
			// Stops JavaScript running from file URLs from reading content of any origin.
			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

	        mURL_XML_Links = getResources().getString(R.string.url_getLinks);
	        // The URL resource holds USERID and USERNAME placeholders, which are replaced by the
	        // matching resource values.
	        mURL_XML_Links = mURL_XML_Links.replace("USERID", getResources().getString(R.string.userid));
	        mURL_XML_Links = mURL_XML_Links.replace("USERNAME", getResources().getString(R.string.username));
			Log.v(this.getClass().getSimpleName(), "Links RSS URL:" + mURL_XML_Links);
		}

		return rootView;
	}
	
	public void onPageSelected(){
		// Only the first call starts the cache load and the banner; later calls just reapply the
		// last label to the action bar.
		if(bFirstLoad){
			//Load cache file to view
			LoadCachedFileTask loadCachedFileTask = new LoadCachedFileTask(this, getActivity(), cacheFilename);
	        loadCachedFileTask.execute();
	        //Load banner libraries
	        bannerAd = new LoadBannerTask(getActivity());
	        bannerAd.execute();
	        bFirstLoad = false;
		}else{
			AppCompatActivity currentActivity = (AppCompatActivity) getActivity();
			if((currentActivity != null) && (currentActivity.getSupportActionBar() != null))
				currentActivity.getSupportActionBar().setTitle(sOwnerLinksLabel);
		}
		
		// An analytics event is logged on every call, first or not.
		CommonFunctions.FirebaseLogEvent(requireContext(), this.getClass().getSimpleName(), getString(R.string.GA_LINKS));
	}

    /**
     * Wraps the fragment HTML from the feed in a full document and loads it, adding the owner's
     * secondary color as the link color when one is set.
     */
    private void setPageContent(String sLoadWebView){
		if(getActivity() == null)
			return;
    	
    	//Check color prefs
        String sSecColor = "";
        if(getActivity() != null){
            SharedPreferences sharedPed = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sSecColor = sharedPed.getString("OWNER_SECCOLOR", "");
        }
    	
    	
    	//Create HTML
        String sHTMLOpen;
        if(!sSecColor.equalsIgnoreCase(""))
        	sHTMLOpen = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\"><html><head><title></title></head><body link=\"#" + sSecColor + "\"";
        else
        	sHTMLOpen = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\"><html><head><title></title></head><body ";
        sHTMLOpen += ">";
        sLoadWebView = sHTMLOpen + sLoadWebView;
        sLoadWebView += "</body></html>";
        
		// Loaded with an empty base URL, so the page's relative links have no base to resolve
		// against.
		mWebView.loadDataWithBaseURL("",sLoadWebView, "text/html", "UTF-8", "");

        //TODO: The page has a very brief time it is included before rendered.  So shift location allow 2 seconds to set progress bar to INVISIBLE
    	//Dont know why but good 2 seconds to get page rendered before show it
    	new Handler(Looper.getMainLooper()).postDelayed(() -> loadingBar.setVisibility(ProgressBar.INVISIBLE), 2000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //Clean up banners
        if(bannerAd!=null){
            bannerAd.onDestroy();
            bannerAd = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // bannerAd stays null until onPageSelected first runs, so early resumes skip it.
        if(bannerAd!=null){
            bannerAd.onResume();
        }
    }

	@Override
	public void loadCachedFileComplete(String sResult) {

        bLoadedCache = (sResult != null);
        if(sResult != null){
        	try{
            	// This task is built with a null delegate and never executed; it is used only for
            	// parseXML on the cached text.
            	DownloadRSSTask task = new DownloadRSSTask(null, getActivity(), null);
                List<Map<String, String>> parsedLinks = task.parseXML(sResult);
        		// An empty parse result makes get(0) throw; the catch below handles it and the
        		// page stays blank until the download arrives.
        		if(parsedLinks.get(0) != null){
        			Map<String, String> articleMap = parsedLinks.get(0);
        			setPageContent(articleMap.get("links"));
        			// Stored so downloadRSSComplete can tell whether the download is newer.
        			sCurMod = articleMap.get("lastmod");
        			sOwnerLinksLabel = articleMap.get("linkslabel");
        			AppCompatActivity currentActivity = (AppCompatActivity) getActivity();
        			if((currentActivity != null) && (currentActivity.getSupportActionBar() != null))
        				currentActivity.getSupportActionBar().setTitle(sOwnerLinksLabel);
        		}
        	}catch(Exception ex){
        		ex.printStackTrace();
        	}
        }

		//Download Latest Links
		refresh();
    }
	
    public void refresh(){
        loadingBar.setVisibility(ProgressBar.VISIBLE);
        // Set before the task starts so the completion callback sees it.
        bRefreshing = true;
		DownloadRSSTask linksRSS = new DownloadRSSTask(this, getActivity(), cacheFilename);
		linksRSS.execute(mURL_XML_Links);
    }

	@Override
	public void downloadRSSComplete(List<Map<String, String>> linksList) {
        // A null list means the download failed; the dialog appears only when bLoadedCache is
        // still false.
        if(linksList == null){
            loadingBar.setVisibility(ProgressBar.INVISIBLE);
            if(!bLoadedCache) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Network Error");
                builder.setMessage("Failed to connect to network. Please try again later.").setPositiveButton("OK", null);
                builder.show();
            }
            return;
        }

        try{
            int iListSize = linksList.size();
            boolean bShowArticle = true;
            if(iListSize > 0){
                //First one should be the links
                Map<String, String> linksMap = linksList.get(0);
                String sLinks = linksMap.get("links");
                String sLastMod= linksMap.get("lastmod");
                sOwnerLinksLabel= linksMap.get("linkslabel");
                String sCurrentLastMod = sCurMod;

                //Check the dates to see if they need to be refreshed on current view
                if((sCurrentLastMod != null) && (!sCurrentLastMod.equalsIgnoreCase(""))){
                    SimpleDateFormat rssDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
                    // Non-lenient parsing makes malformed text throw ParseException; bShowArticle
                    // then stays true and the download is shown.
                    rssDateFormat.setLenient(false);
                    Date newDate;
                    Date currentDate;
                    try {
                        newDate = rssDateFormat.parse(sLastMod);
                        currentDate = rssDateFormat.parse(sCurrentLastMod);
                        //While refreshing only a newer version replaces the page
                        if(!newDate.after(currentDate))
                            bShowArticle = !bRefreshing;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                //Set Article Visibility
                if(bShowArticle){
                    if(bRefreshing){
                        loadingBar.setVisibility(ProgressBar.VISIBLE);
                        AppCompatActivity currentActivity = (AppCompatActivity) getActivity();
                        if((currentActivity != null) && (currentActivity.getSupportActionBar() != null))
                            currentActivity.getSupportActionBar().setTitle(sOwnerLinksLabel);
                    }

                    setPageContent(sLinks);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // Cleared whatever the outcome, including after an exception.
        bRefreshing = false;
        if(loadingBar != null)
            loadingBar.setVisibility(ProgressBar.INVISIBLE);
	}

}
