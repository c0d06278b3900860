package com.lorrolor.music;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.SearchTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicPlayerFunctions implements
        MediaPlayerService.MediaPlayerServiceDelegate,
        SearchTask.SearchTaskDelegate,
        GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate,
        DownloadFileTask.DownloadFileTaskDelegate,
        GetSoundCloudStreamTask.GetSoundCloudStreamTaskDelegate {

    private static boolean repeat;

    private String sArtist;
    private String sTitle;
    private String sPermalink;
    private String sDownloadURL;
    private ProgressDialog loadingDialog;
    private int iTrack = 1;
    private boolean bIgnoreRepeat = false;
    private String currentTrackId = "";
    private BVActivity activity;

    public void setPlayerContent() {

        setPlayerControls();

        int iSelectionIndex = FeedAccount.getInstance().getSelectionIndexPlayer();

        boolean useBlurredSongBackground = activity.getResources().getString(R.string.blurredBackground).equalsIgnoreCase(
                "Y");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        String ownerMiniPlayer = sharedPref.getString("OWNER_MINI_PLAYER", "");
        if (ownerMiniPlayer == null) {
            ownerMiniPlayer = "";
        }

        switch (FeedAccount.getInstance().getAcctTypePlayer()) {


            default:
                break;


            case AT_BLOGTALK:
            case AT_MUSICFEED:
            case AT_MUSICFEED2: {
                List<Map<String, String>> itemArray;
                String sURL;
                if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED2) {
                    itemArray = FeedAccount.getInstance().getFeedItems2();
                    sURL = FeedAccount.getInstance().getFeedURL2();
                } else {
                    itemArray = FeedAccount.getInstance().getFeedArrayDict(FeedAccount
                            .getInstance().getFeedURL());
                    sURL = FeedAccount.getInstance().getFeedURL();
                }

                if (itemArray == null) {
                    return;
                }

                Map<String, String> item = itemArray.get(iSelectionIndex);

                String sTitle = item.get("title");

                TextView nameView = ((TextView) activity.findViewById(R.id.titleTextViewPlayer));
                nameView.setText(sTitle);

                if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                    nameView = ((TextView) activity.findViewById(R.id.miniPlayerSongName));
                    nameView.setText(sTitle);
                }

                try {
                    boolean localArtworkFound = false;

                    String sArtworkId = item.get("guid");
                    if (sArtworkId != null) {
                        sArtworkId = sArtworkId.replaceAll("[\\D]", "");
                    } else {
                        sArtworkId = "";
                    }
                    currentTrackId = sArtworkId;

                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                        ((ImageView) activity.findViewById(R.id.miniPlayerAlbum)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_album));
                    }


                    ImageView albumView = (ImageView) activity.findViewById(R.id.albumImageView);
                    ImageView miniAlbumView = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);

                    File myFile = activity.getFileStreamPath(sArtworkId + ".jpg");
                    if(myFile.exists()) {
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(myFile);
                            Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);

                            albumView.setImageBitmap(bitmap);

                            miniAlbumView.setImageBitmap(bitmap);

                            localArtworkFound = true;
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if(fileInputStream != null) {
                                    fileInputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if(!localArtworkFound) {
                        String sImageURL = item.get("itunes:image:href");

                        if(sImageURL == null) {
                            sImageURL = FeedAccount.getInstance().getFeedImageURL();
                        }
                        if (sImageURL != null) {
                            sImageURL = sImageURL.replace("1400x1400", "600x600");

                            if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y") && sImageURL.contains("media-cdn.example")) {
                                sImageURL = sImageURL.replace("-s.jpg", ".jpg");
                            }

                            new DownloadImageTask(albumView, new DownloadImageTask.DownloadImageDelegate() {
                                @Override
                                public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
                                    ImageView albumView = (ImageView) activity.findViewById(R.id.albumImageView);
                                    ViewGroup.LayoutParams albumLayoutParams = albumView.getLayoutParams();
                                    albumLayoutParams.height = albumView.getWidth();

                                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                                    String ownerMiniPlayer = sharedPref.getString("OWNER_MINI_PLAYER", "");
                                    if (ownerMiniPlayer == null) {
                                        ownerMiniPlayer = "";
                                    }


                                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                                        albumView = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
                                        albumView.setImageBitmap(bitmap);
                                    }
                                }
                            }).execute(sImageURL);
                        } else {
                            ((ImageView) activity.findViewById(R.id.albumImageView)).setImageResource(R.drawable.default_album);
                        }
                    }



                    sArtist = item.get("itunes:author");
                    if(sArtist == null || sArtist.equals("")) {
                        sArtist = activity.getResources().getString(R.string.musictitle);
                    }
                    if(sArtist == null || sArtist.equals("")) {
                        sArtist = activity.getResources().getString(R.string.app_name);
                    }

                    TextView artistView = ((TextView) activity.findViewById(R.id.artistTextViewPlayer));
                    if (artistView != null) {
                        artistView.setText(sArtist);
                    }

                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                        artistView = (TextView) activity.findViewById(R.id.miniPlayerArtistName);
                        if (artistView != null) {
                            artistView.setText(sArtist);
                        }
                    }

                    if(!activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);

                        String sDur = item.get("itunes:duration");
                        if (sDur != null && !sDur.equals("")) {

                            if(sURL.contains("podomatic") || sURL.contains("spreaker")) {
                                int numSeconds = Integer.parseInt(sDur);

                                int minutes = numSeconds / 60;
                                float seconds = Math.round(Float.parseFloat(sDur) - (minutes * 60));

                                ((TextView) activity.findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + (int) seconds : (int) seconds));
                            } else {
                                Date d = sdf.parse(sDur);
                                Calendar myCal = Calendar.getInstance();
                                myCal.setTime(d);

                                int second = myCal.get(Calendar.SECOND) % 60;
                                int minute = myCal.get(Calendar.MINUTE);
                                ((TextView) activity.findViewById(R.id.timeLeftTextView)).setText(minute + ":" + (second < 10 ? "0" + second : second));
                            }
                        }

                        String sDate = item.get("pubDate");
                        sdf = new SimpleDateFormat("ccc, d MMM yyyy HH:mm:ss z", Locale.US);

                        Date theDate = sdf.parse(sDate);

                        CharSequence formattedDate = DateFormat.format("MMM dd, yyyy",
                                theDate);

                        ((TextView) activity.findViewById(R.id.dateTextView)).setText(
                                formattedDate.toString());

                        String sDesc = item.get("itunes:summary");

                        if (sDesc != null && activity.findViewById(R.id.descTextView) != null) {
                            Log.v(getClass().getSimpleName(), "Desc 1: " + sDesc);
                            String sDescription = sDesc.replace("\n", "<br/>");

                            if(activity.getResources().getString(R.string.bDarkTheme).equals("Y")) {
                                String head = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local"+".css\" type=\"text/css\" charset=\"iso-8859-1\" />";
                                sDescription = head + sDescription;
                            }

                            WebView descWebView = ((WebView) activity.findViewById(R.id.descTextView));
                            descWebView.setWebChromeClient(new WebChromeClient());
                            activity.setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
                            descWebView.loadData(sDescription, "text/html; charset=UTF-8", null);
                        }
                    }

                    sPermalink = item.get("guid");
                    this.sTitle = item.get("title");
                    Log.v(getClass().getSimpleName(), "Permalink: " + sPermalink);
                } catch (OutOfMemoryError e) {
                    AlertDialog.Builder builder = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(activity);
                    }
                    builder.setTitle("Error")
                            .setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    collapseMiniPlayer();
                                }
                            })
                            .show();
                    loadingDialog.dismiss();
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    AlertDialog.Builder builder = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(activity);
                    }
                    builder.setTitle("Error")
                            .setMessage("There was an error playing the specified track. Please try again later.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    collapseMiniPlayer();
                                }
                            })
                            .show();
                    loadingDialog.dismiss();
                    e.printStackTrace();
                    return;
                }
                break;
            }


            case AT_SOUNDCLOUD:
            case AT_AUDIOMACK:
            case AT_AUDIOMACK2:
            case AT_AUDIOMACK3:
            case AT_AUDIOMACK4:
            case AT_AUDIOMACK5:
            case AT_AUDIOMACK_DICT:
            case AT_JSONFEED: {
                if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                    ((ImageView) activity.findViewById(R.id.miniPlayerAlbum)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_album));
                }

                JSONArray jsonArray = null;
                JSONObject resultsObject = null;

                if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK) {
                    jsonArray = FeedAccount.getInstance().getAmTrackArray();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK2) {
                    jsonArray = FeedAccount.getInstance().getAmTrackArray2();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK3) {
                    jsonArray = FeedAccount.getInstance().getAmTrackArray3();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK4) {
                    jsonArray = FeedAccount.getInstance().getAmTrackArray4();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK5) {
                    jsonArray = FeedAccount.getInstance().getAmTrackArray5();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                    jsonArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_JSONFEED) {
                    jsonArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }
                } else {
                    jsonArray = FeedAccount.getInstance().getScTrackArray();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }
                }

                try {
                    if (resultsObject.has("track_type") && resultsObject.getString("track_type").equalsIgnoreCase("1")) {
                        if (!resultsObject.has("tracks")) {
                            loadMixtapeSongs(resultsObject);
                        }
                    }

                    String sArtworkPath = null;
                    if (resultsObject.has("artwork_url")) {
                        sArtworkPath = resultsObject.getString("artwork_url");
                    }
                    String sArtworkId = null;
                    if (resultsObject.has("id")) {
                        sArtworkId = resultsObject.getString("id");
                    }
                    boolean localArtworkFound = false;

                    ImageView albumView = (ImageView) activity.findViewById(R.id.albumImageView);
                    ImageView miniAlbumView = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);

                    File myFile = activity.getFileStreamPath(sArtworkId + ".jpg");
                    if(myFile.exists()) {
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(myFile);
                            Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);

                            albumView.setImageBitmap(bitmap);

                            miniAlbumView.setImageBitmap(bitmap);

                            localArtworkFound = true;
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if(fileInputStream != null) {
                                    fileInputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if(!localArtworkFound) {
                        if (sArtworkPath == null || sArtworkPath.equals("null")) {
                            sArtworkPath = jsonArray.getJSONObject(0).getJSONObject("user").getString("avatar_url");
                        }
                        if (sArtworkPath != null) {
                            if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                                sArtworkPath = sArtworkPath.replace("-large", "-crop");
                            }
                            Log.i(getClass().getSimpleName(), "Download Image: " + sArtworkPath);
                            new DownloadImageTask(albumView, new DownloadImageTask.DownloadImageDelegate() {
                                @Override
                                public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
                                    ImageView albumView = (ImageView) activity.findViewById(R.id.albumImageView);
                                    ViewGroup.LayoutParams albumLayoutParams = albumView.getLayoutParams();
                                    albumLayoutParams.height = albumView.getWidth();

                                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                                    String ownerMiniPlayer = sharedPref.getString("OWNER_MINI_PLAYER", "");
                                    if (ownerMiniPlayer == null) {
                                        ownerMiniPlayer = "";
                                    }
                                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                                        albumView = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);

                                        albumView.setImageBitmap(bitmap);
                                    }
                                }
                            }).execute(sArtworkPath);
                        }
                    }

                    String trackTitle = "";
                    if (resultsObject.has("title")) {
                        trackTitle = resultsObject.getString("title");

                        TextView nameView = ((TextView) activity.findViewById(R.id.titleTextViewPlayer));
                        nameView.setText(trackTitle);

                        if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                            nameView = ((TextView) activity.findViewById(R.id.miniPlayerSongName));
                            nameView.setText(trackTitle);
                        }
                    }

                    // fall back to the app name when the track has no artist
                    sArtist = "";
                    if (resultsObject.has("artist")) {
                        sArtist = resultsObject.getString("artist");
                    } else {
                        sArtist = activity.getResources().getString(R.string.app_name);
                    }

                    TextView artistView = ((TextView) activity.findViewById(R.id.artistTextViewPlayer));
                    if (artistView != null) {
                        artistView.setText(sArtist);
                    }

                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                        TextView miniArtistView = ((TextView) activity.findViewById(R.id.miniPlayerArtistName));
                        miniArtistView.setText(sArtist);
                    }

                    if(!activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                        int duration = resultsObject.getInt("duration");
                        long seconds = (duration / 1000) % 60;
                        long minutes = ((duration / 1000) / 60);

                        ((TextView) activity.findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));

                        String createdAt = resultsObject.getString("created_at");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", Locale.US);

                        Date theDate = sdf.parse(createdAt);

                        CharSequence formattedDate = DateFormat.format("MMM dd, yyyy",
                                theDate);

                        ((TextView) activity.findViewById(R.id.dateTextView)).setText(formattedDate.toString());

                        String sDesc = resultsObject.getString("description");

                        if (sDesc != null && !sDesc.equals("null") && activity.findViewById(R.id.descTextView) != null) {
                            Log.v(getClass().getSimpleName(), "Desc 2: " + sDesc);
                            String sDescription = sDesc.replace("\n", "<br/>");

                            if(activity.getResources().getString(R.string.bDarkTheme).equals("Y")) {
                                String head = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local"+".css\" type=\"text/css\" charset=\"iso-8859-1\" />";
                                sDescription = head + sDescription;
                            }

                            WebView descWebView = ((WebView) activity.findViewById(R.id.descTextView));
                            descWebView.setWebChromeClient(new WebChromeClient());
                            activity.setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
                            descWebView.loadData(sDescription, "text/html; charset=UTF-8", null);
                        }
                    }


                    if (resultsObject.has("permalink_url")) {
                        sPermalink = resultsObject.getString("permalink_url");
                    }

                    sTitle = resultsObject.getString("title");

                    if (resultsObject.has("download_url")) {
                        sDownloadURL = resultsObject.getString("download_url");
                    }

                    if (activity.findViewById(R.id.layoutSearch) != null && activity.getResources().getString(R.string.bShowLayoutSearch).equals("Y")) {

                        LinearLayout layoutSearch = (LinearLayout) activity.findViewById(R.id.layoutSearch);
                        layoutSearch.removeAllViews();

                        DisplayMetrics dm = new DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

                        int width = dm.widthPixels;
                        int itemWidth = width / 5;
                        double dItemWidth = itemWidth * 0.92;
                        int iItemWidth = (int) dItemWidth;

                        LinearLayout itemLayout = new LinearLayout(activity);
                        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(iItemWidth, iItemWidth);
                        itemLayout.setLayoutParams(itemParams);

                        layoutSearch.addView(itemLayout);

                        String search = sArtist;

                        String excludeId = resultsObject.getString("id");

                        if (FeedAccount.getInstance().getJsonKeyPlayer() != null && FeedAccount.getInstance().getJsonKeyPlayer().equalsIgnoreCase("search")) {
                            String[] tArtist = sArtist.split("-");
                            if (tArtist != null && tArtist.length > 0) {
                                search = tArtist[0].trim();
                            }
                        }

                        if (resultsObject.has("trackid")) {
                            excludeId = resultsObject.getString("trackid");
                        }

                        SearchTask searchTask = new SearchTask(this, activity, SearchTask.SearchType.ST_MUSIC, search, 50, excludeId);
                        searchTask.execute("");

                        if (!resultsObject.has("tracks")) {
                            if (resultsObject.has("id")) {
                                currentTrackId = resultsObject.getString("id");
                            }
                            FeedAccount.getInstance().setTrackLength(1);
                        } else {

                            int iTrackIndex = iTrack-1;

                            JSONArray tracks = resultsObject.getJSONArray("tracks");

                            JSONObject trackObj = null;
                            if (tracks != null) {
                                trackObj = tracks.optJSONObject(iTrackIndex);
                            }

                            if (trackObj != null && trackObj.has("song_id")) {
                                currentTrackId = trackObj.getString("song_id");
                            }


                        }
                    }

                    if (resultsObject.has("tracks")) {

                        int iTrackIndex = iTrack-1;

                        JSONArray tracks = resultsObject.getJSONArray("tracks");

                        JSONObject trackObj = null;
                        if (tracks != null) {
                            trackObj = tracks.optJSONObject(iTrackIndex);
                        }

                        if (trackObj != null && trackObj.has("title")) {
                            trackTitle = trackObj.getString("title");

                            TextView nameView = ((TextView) activity.findViewById(R.id.titleTextViewPlayer));
                            nameView.setText(trackTitle);


                            if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                                nameView = ((TextView) activity.findViewById(R.id.miniPlayerSongName));
                                nameView.setText(trackTitle);
                            }
                        }
                    }

                } catch (OutOfMemoryError e) {
                    AlertDialog.Builder builder = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(activity);
                    }
                    builder.setTitle("Error")
                            .setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    collapseMiniPlayer();
                                }
                            })
                            .show();
                    loadingDialog.dismiss();
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    AlertDialog.Builder builder = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(activity);
                    }
                    builder.setTitle("Error")
                            .setMessage("There was an error playing the specified track. Please try again later.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    collapseMiniPlayer();
                                }
                            })
                            .show();
                    loadingDialog.dismiss();
                    e.printStackTrace();
                    return;
                }

                break;
            }


            case AT_LISTENLIVE:
                try {
                    sTitle = com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[com.lorrolor.radio.FeedAccount
                            .getInstance().getSelectionIndex()];

                    com.lorrolor.radio.FeedAccount.getInstance().setCurrentTitle(sTitle);

                    TextView titleTextView = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
                    titleTextView.setText(sTitle);

                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                        titleTextView = (TextView) activity.findViewById(R.id.miniPlayerSongName);
                        titleTextView.setText(sTitle);
                    }

                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                        titleTextView = (TextView) activity.findViewById(R.id.miniPlayerArtistName);
                        titleTextView.setText(sTitle);
                    }

                    final String artworkURL = com.lorrolor.radio.FeedAccount.getInstance().getPicArray()[com.lorrolor.radio.FeedAccount
                            .getInstance().getSelectionIndex()];

                    com.lorrolor.radio.FeedAccount.getInstance().setCurrentImage(artworkURL);

                    if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                        ((ImageView) activity.findViewById(R.id.albumImageView)).setImageResource(R.drawable.listenlive_large);

                        if (!artworkURL.equalsIgnoreCase("")) {
                            Log.i(getClass().getSimpleName(), "Download Image: " + artworkURL);

                            DownloadImageTask downloadImageTask = new DownloadImageTask((ImageView) activity.findViewById(R.id.albumImageView), new DownloadImageTask.DownloadImageDelegate() {
                                @Override
                                public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
                                    com.lorrolor.radio.FeedAccount.getInstance().cacheImage(artworkURL, bitmap);

                                    ImageView albumView = (ImageView) activity.findViewById(R.id.albumImageView);
                                    ViewGroup.LayoutParams albumLayoutParams = albumView.getLayoutParams();
                                    albumLayoutParams.height = albumView.getWidth();


                                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                                    String ownerMiniPlayer = sharedPref.getString("OWNER_MINI_PLAYER", "");
                                    if (ownerMiniPlayer == null) {
                                        ownerMiniPlayer = "";
                                    }

                                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                                        albumView = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
                                        albumView.setImageBitmap(bitmap);
                                    }


                                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                                        albumView = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
                                        albumView.setImageBitmap(bitmap);
                                    }


                                    LinearLayout rlMain = (LinearLayout) activity.findViewById(R.id.musicPlayer);

                                    // apply the blurred background
                                    if (useBlurredSongBackground) {
                                        activity.setBlurredBackground(bitmap, rlMain);
                                    }
                                }
                            });

                            downloadImageTask.execute(artworkURL);

                        }
                    }

                    TextView artistView = ((TextView) activity.findViewById(R.id.artistTextViewPlayer));
                    if (artistView != null) {
                        artistView.setText("Live Stream");

                        if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                            artistView = (TextView) activity.findViewById(R.id.miniPlayerArtistName);
                            artistView.setText("Live Stream");
                        }
                    }


                    sPermalink = activity.getResources().getString(R.string.site);
                    Log.v(getClass().getSimpleName(), "Permalink: " + sPermalink);
                } catch (OutOfMemoryError e) {
                    AlertDialog.Builder builder = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(activity);
                    }
                    builder.setTitle("Error")
                            .setMessage("The memory on your phone is low so we can't load this stream right now.  Please close your app and try again.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    collapseMiniPlayer();
                                }
                            })
                            .show();
                    loadingDialog.dismiss();
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    AlertDialog.Builder builder = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(activity);
                    }
                    builder.setTitle("Error")
                            .setMessage("There was an error playing the stream. Please try again later.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    loadingDialog.dismiss();
                    e.printStackTrace();
                    return;
                }

                break;

        }

        final ImageButton playPauseButton = (ImageButton) activity.findViewById(R.id.playPauseButton);

        if(MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isCurrentSelectionPaused()) {
            if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                playPauseButton.setImageResource(R.drawable.play_flat_circle);
            } else {
                playPauseButton.setImageResource(R.drawable.play_flat);
            }

            if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                ((PlayPauseView) activity.findViewById(R.id.bottombar_play)).Pause();
            }
        } else {
            updateSeekBarProgress();

            if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                playPauseButton.setImageResource(R.drawable.pause_flat_circle);
            } else {
                playPauseButton.setImageResource(R.drawable.pause_flat);
            }
            if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || ownerMiniPlayer.equalsIgnoreCase("Y")) {
                ((PlayPauseView) activity.findViewById(R.id.bottombar_play)).Play();
            }
        }

        if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MIXCLOUD) {
            return;
        }

        final MusicPlayerFunctions functionView = this;
        playPauseButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if((MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPrepared()) && (MediaPlayerController.getInstance().getMediaPlayerService().isCurrentDelegate(functionView))) {
                    MediaPlayerController.getInstance().getMediaPlayerService().togglePlayPause();
                } else {
                    loadCurrentTrack();
                }
            }
        });

        RelativeLayout rlDetailView = (RelativeLayout) activity.findViewById(R.id.btnTopFrame);
        if (rlDetailView != null) {
            rlDetailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ImageButton) activity.findViewById(R.id.playPauseButton)).callOnClick();
                }
            });
        }

        if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_LISTENLIVE) {
            return;
        }

        ImageButton nextButton = (ImageButton) activity.findViewById(R.id.forwardButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bIgnoreRepeat = true;

                nextTrack();
            }
        });

        ImageButton previousButton = (ImageButton) activity.findViewById(R.id.backwardButton);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousTrack();
            }
        });

        // repeat button
        ImageButton repeatButton = (ImageButton) activity.findViewById(R.id.repeatButton);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                repeat = !repeat;
                if (repeat) {
                    ((ImageButton) activity.findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat);
                } else {
                    ((ImageButton) activity.findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat_default);
                }

                updatePreviousForwardButtons();
            }
        });


        boolean allowSavedMusic = activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y")
                || sharedPref.getString("OWNER_ALLOW_SAVED", "").equalsIgnoreCase("Y");

        boolean purchaseAvailable = false;
        boolean downloadAvailable = false;
        boolean downloaded = false;

        if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_SOUNDCLOUD ||
                FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK ||
                FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK2 ||
                FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK3 ||
                FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK4 ||
                FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK5 ||
                FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK_DICT ) {
            try {
                String sPurchaseURL = null;
                JSONObject resultsObject = null;
                if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK) {
                    JSONArray jsonArray = FeedAccount.getInstance().getAmTrackArray();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }

                    if (resultsObject != null) {
                        if (resultsObject.has("buy_link")) {
                            sPurchaseURL = resultsObject.getString("buy_link");
                        }
                        if (resultsObject.has("download_url")) {
                            downloadAvailable = !resultsObject.getString("download_url").equalsIgnoreCase("");
                        }
                    }

                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK2) {
                    JSONArray jsonArray = FeedAccount.getInstance().getAmTrackArray2();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }

                    if (resultsObject != null) {
                        if (resultsObject.has("buy_link")) {
                            sPurchaseURL = resultsObject.getString("buy_link");
                        }

                        if (resultsObject.has("download_url")) {
                            downloadAvailable = !resultsObject.getString("download_url").equalsIgnoreCase("");
                        }
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK3) {
                    JSONArray jsonArray = FeedAccount.getInstance().getAmTrackArray3();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }

                    if (resultsObject != null) {
                        if (resultsObject.has("buy_link")) {
                            sPurchaseURL = resultsObject.getString("buy_link");
                        }

                        if (resultsObject.has("download_url")) {
                            downloadAvailable = !resultsObject.getString("download_url").equalsIgnoreCase("");
                        }
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK4) {
                    JSONArray jsonArray = FeedAccount.getInstance().getAmTrackArray4();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }

                    if (resultsObject != null) {
                        if (resultsObject.has("buy_link")) {
                            sPurchaseURL = resultsObject.getString("buy_link");
                        }

                        if (resultsObject.has("download_url")) {
                            downloadAvailable = !resultsObject.getString("download_url").equalsIgnoreCase("");
                        }
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK5) {
                    JSONArray jsonArray = FeedAccount.getInstance().getAmTrackArray5();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }

                    if (resultsObject != null) {
                        if (resultsObject.has("buy_link")) {
                            sPurchaseURL = resultsObject.getString("buy_link");
                        }

                        if (resultsObject.has("download_url")) {
                            downloadAvailable = !resultsObject.getString("download_url").equalsIgnoreCase("");
                        }
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                    JSONArray jsonArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }

                    if (resultsObject != null) {
                        if (resultsObject.has("buy_link")) {
                            sPurchaseURL = resultsObject.getString("buy_link");
                        }

                        if (resultsObject.has("download_url")) {
                            downloadAvailable = !resultsObject.getString("download_url").equalsIgnoreCase("");
                        }
                    }
                } else {
                    JSONArray jsonArray = FeedAccount.getInstance().getScTrackArray();

                    if (jsonArray != null) {
                        resultsObject = jsonArray.optJSONObject(iSelectionIndex);
                    }

                    if (resultsObject != null) {
                        if (resultsObject.has("purchase_url")) {
                            sPurchaseURL = resultsObject.getString("purchase_url");
                        }

                        if (resultsObject.has("downloadable")) {
                            downloadAvailable = resultsObject.getBoolean("downloadable");
                        }
                    }
                }

                if (sPurchaseURL != null && sPurchaseURL.length() > 4 && !allowSavedMusic) {
                    purchaseAvailable = true;
                    downloadAvailable = false;

                    View buyDownloadButton = activity.findViewById(R.id.buyDownloadButton);
                    if (buyDownloadButton == null) {
                        buyDownloadButton = activity.findViewById(R.id.buyDownloadImageButton);
                    }
                    if (buyDownloadButton != null) {
                        ((ImageButton) buyDownloadButton).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.buy_default));


                        final String purchaseLink = sPurchaseURL;
                        buyDownloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // add the affiliate parameters for iTunes and Amazon links
                                String sURL = purchaseLink;
                                Log.v(getClass().getSimpleName(), "Purchase URL: " + purchaseLink);
                                if (sURL.contains("itunes.apple.com")) {
                                    if (sURL.contains("?")) {
                                        sURL = sURL.replace("?", "?at=ITUNES_AFFILIATE_TOKEN&");
                                    } else {
                                        sURL += "?at=ITUNES_AFFILIATE_TOKEN";
                                    }
                                } else if (sURL.contains("amazon.com")) {
                                    if (sURL.contains("?")) {
                                        if (!sURL.contains("tag=")) {
                                            sURL = sURL.replace("?", "?tag=AMAZON_ASSOCIATE_TAG&");
                                        }
                                    } else {
                                        sURL += "?linkCode=as2&tag=AMAZON_ASSOCIATE_TAG";
                                    }
                                }

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(sURL));
                                activity.startActivity(intent);

                                Log.v(getClass().getSimpleName(), "Track Event: Buy Song, " + sURL);
                                CommonFunctions.FirebaseLogEvent(activity, getClass().getSimpleName(), activity
                                        .getResources().getString(R.string.GA_BUY_SONG));
                            }
                        });
                    }


                } else {


                    if (!downloadAvailable && !allowSavedMusic) {
                        purchaseAvailable = false;
                    } else {
                        downloadAvailable = true;

                        View buyDownloadButton = activity.findViewById(R.id.buyDownloadButton);
                        if (buyDownloadButton == null) {
                            buyDownloadButton = activity.findViewById(R.id.buyDownloadImageButton);
                        }
                        if (buyDownloadButton != null) {
                            purchaseAvailable = false;

                            // change buy/download button
                            downloaded = isDownloaded(currentTrackId);
                            if (downloaded) {
                                ((ImageButton) buyDownloadButton).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.trash_default));

                                buyDownloadButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        promptDelete();
                                    }
                                });
                            } else {
                                ((ImageButton) buyDownloadButton).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.download_default));

                                buyDownloadButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        downloadSong();
                                    }
                                });
                            }

                        } else {
                            purchaseAvailable = false;
                        }
                    }
                }
            } catch (Exception e) {
                downloadAvailable = false;
                e.printStackTrace();
            }
        } else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED2) {
            Map<String, String> item;
            if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED2) {
                item = FeedAccount.getInstance().getFeedItems2().get(iSelectionIndex);
            } else {
                item = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()).get(iSelectionIndex);
            }

            try {
                final String sURL = item.get("purchase:href");
                String sDownloadURL = item.get("download:url");

                if (sURL != null && sURL.length() > 4 && !allowSavedMusic) {
                    purchaseAvailable = true;
                    ((ImageButton)activity.findViewById(R.id.buyDownloadButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(sURL));
                            activity.startActivity(intent);

                            Log.v(getClass().getSimpleName(), "Track Event: Buy Song, " + sURL);
                            CommonFunctions.FirebaseLogEvent(activity, getClass().getSimpleName(), activity
                                    .getResources().getString(R.string.GA_BUY_SONG));
                        }
                    });
                } else if ((sDownloadURL != null && !sDownloadURL.equals("")) || allowSavedMusic) {
                    downloaded = isDownloaded(currentTrackId);
                    ((ImageButton)activity.findViewById(R.id.buyDownloadButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(isDownloaded(currentTrackId)) {
                                promptDelete();
                            } else {
                                downloadSong();
                            }
                        }
                    });

                    downloadAvailable = true;
                }
            } catch (Exception e) {
            }
        }

        View buyDownloadButton = activity.findViewById(R.id.buyDownloadButton);
        if (buyDownloadButton != null) {
            if (purchaseAvailable || downloadAvailable) {
                // change buy/download button
                if (downloaded) {
                    ((ImageButton) buyDownloadButton).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.trash_default));
                }
                ((TextView) activity.findViewById(R.id.titleTextViewPlayer)).setMaxLines(2);
                ((ImageButton) buyDownloadButton).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.titleTextViewPlayer)).setMaxLines(4);
                ((ImageButton) buyDownloadButton).setVisibility(View.GONE);
            }
        }

        buyDownloadButton = activity.findViewById(R.id.buyDownloadImageButton);
        if (buyDownloadButton != null) {
            ImageButton imageButton = ((ImageButton) buyDownloadButton);
            if (purchaseAvailable) {
                imageButton.setImageResource(R.drawable.buy_default);
            } else if (downloaded) {
                imageButton.setImageResource(R.drawable.trash_default);
            } else if (downloadAvailable) {
                imageButton.setImageResource(R.drawable.download_default);
            } else {
                imageButton.setImageResource(R.drawable.blank_image);
            }
        }

        if(FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_LISTENLIVE) {
            updatePreviousForwardButtons();
        }
    }

}
