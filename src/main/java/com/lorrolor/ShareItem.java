/*
 * Shows a "Share via" dialog with five targets: email, text message, Twitter, Facebook and
 * Instagram. It then builds the message, link and optional image for the target the user picks.
 * Callers create it with an Activity and can set artist, song and a custom caption through the
 * setters. They then call ShareDownloadImage, which downloads an image when given a URL, or call
 * Share directly with a Bitmap. Share takes the link and headline from string resources. The
 * dialog's click handler fills a __CAPTION__ placeholder, draws the image onto a drawable template
 * when one exists, and writes it as a JPEG exposed through a FileProvider URI. initShareIntent
 * looks for an installed app whose name contains the target, and the Twitter and Facebook branches
 * fall back to a web share page when none matches or native sharing is off.
 */
package com.lorrolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class ShareItem {
    /**
     * Both the email attachment and initShareIntent write to this one file name in the external
     * storage root, so each share overwrites the image of the one before.
     */
    private final String DEFAULT_SHARE_IMAGE_NAME = "shareimage.jpg";

    /**
     * Used for resources, preferences, dialogs, the package manager and starting every share
     * activity, so every sharing path needs it non-null.
     */
    private Activity activity;
    /**
     * Artist and song are read when a dialog option is clicked, not when Share is called. When
     * both are non-empty, __CAPTION__ becomes "artist - song". When both are only non-null, even
     * if empty, the template image prints them as two separate lines.
     */
    private String sArtist;
    private String sSong;
    /**
     * Text that may hold the __CAPTION__ placeholder. When non-empty, it replaces the default
     * message for every target. maxCaption limits the inserted description only for Twitter and is
     * set together with this field by setCustomCaption.
     */
    private String customCaption;
    private int maxCaption;
    /**
     * Headline from the latest Share call: sText, or the app name when sText is null.
     * initShareIntent prints it on the template image when artist or song is null.
     */
    private String sTitle;

    /**
     * Only stores the activity; nothing is shown until Share or ShareDownloadImage is called.
     */
    public ShareItem(Activity a) {
        this.activity = a;
    }

    /**
     * A null or empty image URL skips the download and opens the dialog at once. Otherwise the
     * dialog opens only when the downloaded bitmap reaches the delegate.
     */
    public void ShareDownloadImage(final String sText, final String sLink, String sImageLink) {
        //Download image and pass it to Share method.  Without an image link, share without an image.
        if (sImageLink == null || sImageLink.equalsIgnoreCase("")) {
            // The share runs on this instance, so it uses the artist, song, custom caption and
            // max caption set here.
            ShareItem shareOverride = this;
            shareOverride.Share(sText, sLink, null);
        }
        else {
            // No ImageView is given to the task, and the delegate passes the bitmap it receives
            // straight to Share as the image for every target.
            DownloadImageTask downloadTask = new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate() {
                @Override
                public void imageDownloadFinished(ImageView iv, Bitmap bitmap) {
                    // This runs when the download finishes, which can be after this method has
                    // returned. Like the branch above, it shares with this instance's artist,
                    // song and caption settings.
                    ShareItem shareOverride = ShareItem.this;
                    shareOverride.Share(sText, sLink, bitmap);
                }
            });
            // The image URL is the task's only argument.
            downloadTask.execute(sImageLink);
        }
    }

    /**
     * Works out the link and headline once, then shows the dialog. The chosen index picks the
     * switch branch: 0 email, 1 text message, 2 Twitter, 3 Facebook, 4 Instagram. img may be null:
     * email then sends text only, Instagram shows a message, and the other targets share text.
     */
    public void Share(final String sText, String sLink, final Bitmap img) {
        // A non-empty shareLink resource overrides the caller's link for every target, so sLink is
        // used only when that resource is empty.
        String socialURL = (activity.getResources().getString(R.string.shareLink) != null && !activity.getResources().getString(R.string.shareLink).equalsIgnoreCase("") ? activity.getResources().getString(R.string.shareLink) : sLink);
        // Kept in the field so initShareIntent can draw it later; a null sText falls back to the
        // app name.
        sTitle = (sText == null ? activity.getResources().getString(R.string.app_name) : sText);
        // The default message. With a non-empty shareLinkPrefix resource it is that prefix, a
        // space and sText; otherwise it is sTitle. For example, prefix "Listen to" and sText
        // "Song" give "Listen to Song".
        final StringBuffer msg = new StringBuffer((activity.getResources().getString(R.string.shareLinkPrefix) != null && !activity.getResources().getString(R.string.shareLinkPrefix).equalsIgnoreCase("") ? activity.getResources().getString(R.string.shareLinkPrefix) + " " + sText: sTitle));
        // The anonymous click listener below reads the resolved link through this final local.
        final String socialURLFinal = socialURL;

        // The order of the labels sets the indices the switch depends on, so reordering them means
        // reordering the cases too.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Share via");
        builder.setItems(new CharSequence[]
            {
                "Email",
                "Text Message",
                "Twitter",
                "Facebook",
                "Instagram"
            },
            new DialogInterface.OnClickListener() {
                // Reads the fields and preferences at click time, so setters called while the
                // dialog is open still take effect.
                public void onClick(DialogInterface dialog, int which) {
                    Log.v(getClass().getSimpleName(), "Share via: " + which);
                    AlertDialog.Builder builder;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    // The OWNER_TWITTER preference overrides the twitter string resource; only the
                    // Twitter branch uses it.
                    String Owner_TW = prefs.getString("OWNER_TWITTER", activity.getResources().getString(R.string.twitter));

                    switch (which) {
                        case 0: //Email
                        {
                            // The email subject defaults to the message, and the link always goes
                            // in the body as EXTRA_TEXT.
                            String sEmail = msg.toString();
                            if(customCaption != null && !customCaption.equalsIgnoreCase("")) {
                                String sSub = customCaption;
                                String sDescription = msg.toString();

                                // Do artist/song exist?  If they do, replace in customCaption
                                if(sArtist != null && !sArtist.equalsIgnoreCase("") && sSong != null && !sSong.equalsIgnoreCase("")) {
                                    // The caption "Now playing: __CAPTION__" with artist "A" and
                                    // song "B" becomes "Now playing: A - B". If either is empty,
                                    // the placeholder gets the default message instead.
                                    sDescription = sArtist + " - " + sSong;
                                }
                                sSub = sSub.replace("__CAPTION__", sDescription);
                                sEmail = sSub;
                            }

                            // With no image the email is text only, and this break leaves the
                            // switch at once, skipping the template drawing and file writing
                            // below.
                            if (img == null)
                            {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_EMAIL, "");
                                intent.putExtra(Intent.EXTRA_SUBJECT, sEmail);
                                intent.putExtra(Intent.EXTRA_TEXT, socialURLFinal);
                                // The message/rfc822 type makes the chooser offer mail apps for
                                // this intent.
                                intent.setType("message/rfc822");
                                activity.startActivity(Intent.createChooser(intent, "Send email..."));
                                break;
                            }
                            else  //With image for email
                            {
                                // Sent unchanged when no share_template drawable exists or it
                                // fails to decode; otherwise it is replaced by the composed
                                // template image.
                                Bitmap backgroundBitmap = img;

                                //Add image overlay?
                                int resID = activity.getResources().getIdentifier("share_template", "drawable",  activity.getPackageName());
                                // getIdentifier looks the drawable up by name at run time and
                                // returns 0 when the build has none, so the overlay is simply
                                // skipped.
                                if (resID != 0)
                                {
                                    Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), resID);
                                    // The layout values are parsed from string resources: the
                                    // square photo slot size, its top-left offset, and the final
                                    // square output size. The slot starts square (height equals
                                    // width), and one side shrinks below to keep the photo's
                                    // aspect ratio.
                                    int imgWidth = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateImageDimensions));
                                    int imgX = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateX));
                                    int imgY = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateY));
                                    int imgHeight = imgWidth;
                                    int shareTemplateSize = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateSize));

                                    // decodeResource returns null when the drawable cannot be
                                    // decoded; the photo is then sent without the template.
                                    if (bitmap != null)
                                    {
                                        //Scale the image to fit in share template
                                        if (img.getWidth() > img.getHeight()) {
                                            //Correct image's height
                                            float ratio = ((float) img.getHeight() / (float) img.getWidth());
                                            // Landscape case: with a 600 slot and an 800x400
                                            // photo, the ratio is 0.5, the height becomes 300, and
                                            // imgY moves down (600 - 300) / 2 = 150 to centre the
                                            // photo vertically.
                                            imgHeight = (int) ((float) imgHeight * ratio);
                                            imgY += (int) ((imgWidth - imgHeight) / 2);
                                            //imgX is unchanged
                                        }
                                        else {
                                            //Correct image's width
                                            float ratio = ((float) img.getWidth() / (float) img.getHeight());
                                            // Portrait or square case: a 400x800 photo in a 600
                                            // slot gets width 300, while a square photo keeps the
                                            // full 600 and is not shifted.
                                            imgWidth = (int) ((float) imgWidth * ratio);
                                            // The unscaled slot width is read again because
                                            // imgWidth already holds the scaled value; for the
                                            // 400x800 example, imgX moves right (600 - 300) / 2 =
                                            // 150.
                                            imgX += ((Integer.valueOf(activity.getResources().getString(R.string.shareTemplateImageDimensions)) - imgWidth) / 2);
                                            //imgHeight is unchanged
                                            //imgY is unchanged
                                        }

                                        //Draw bitmap from resources
                                        bitmap = Bitmap.createScaledBitmap(bitmap, shareTemplateSize, shareTemplateSize, false);
                                        // With filtering off, both scalings sample the nearest
                                        // pixel. The template is stretched to the full output
                                        // square, and the photo is fitted to the computed slot.
                                        Bitmap shareImg = Bitmap.createScaledBitmap(img, imgWidth, imgHeight, false);
                                        // A new ARGB_8888 bitmap of the output size. The template
                                        // is drawn first so the photo drawn next sits on top of
                                        // it.
                                        backgroundBitmap = Bitmap.createBitmap(shareTemplateSize, shareTemplateSize, Bitmap.Config.ARGB_8888); //Image Share size
                                        Canvas canvas = new Canvas(backgroundBitmap);
                                        canvas.drawBitmap(bitmap, 0, 0, null);

                                        //Draw shared image inside the template
                                        canvas.drawBitmap(shareImg, imgX, imgY, null);

                                        // Text is printed only when the sharePrintDetails resource
                                        // is exactly "Y", since equals is case-sensitive, unlike
                                        // the shareNative check.
                                        if(activity.getResources().getString(R.string.sharePrintDetails).equals("Y")) {
                                            //Print Artist and Song title
                                            String OwnerSecColor = prefs.getString("OWNER_SECCOLOR", activity.getResources().getString(R.string.owner_sec_color));

                                            Paint myPaint = new Paint();
                                            String sTemp;

                                            // Only null is checked here, so an empty artist or
                                            // song still takes this two-line branch.
                                            if(sArtist != null && sSong != null) {
                                                myPaint.setTextAlign(Paint.Align.CENTER);

                                                //Artist
                                                sTemp = sArtist.toUpperCase(Locale.US);
                                                if(OwnerSecColor != null && OwnerSecColor.length() == 6) {
                                                    OwnerSecColor = "#" + OwnerSecColor;
                                                    myPaint.setColor(Color.parseColor(OwnerSecColor));
                                                }
                                                // Each line is sized to the output width minus an
                                                // 18-pixel margin on each side, centred
                                                // horizontally. The baselines sit 41 and 82 pixels
                                                // below the photo's bottom edge.
                                                setTextSizeForWidth(myPaint, shareTemplateSize - (18 * 2), sTemp);
                                                canvas.drawText(sTemp, (shareTemplateSize / 2), imgY + imgHeight + 41, myPaint);

                                                //Song
                                                sTemp = sSong.toUpperCase(Locale.US);
                                                // The song line is always white, whatever colour the
                                                // artist line used.
                                                myPaint.setColor(Color.WHITE);
                                                setTextSizeForWidth(myPaint, shareTemplateSize - (18 * 2), sTemp);
                                                canvas.drawText(sTemp, (shareTemplateSize / 2), imgY + imgHeight + 41 + 41, myPaint);
                                            }
                                            else { //Print 1st 2 lines of title
                                                // The email path draws the default message here,
                                                // while initShareIntent draws sTitle in the same
                                                // place.
                                                sTemp = msg.toString().toUpperCase(Locale.US);
                                                myPaint.setColor(Color.WHITE);
                                                // The text box spans the template between 18-pixel
                                                // margins, starting 41 pixels below the photo and
                                                // ending 18 pixels above the bottom edge.
                                                RectF imageBounds = new RectF((float) 18, (float) (imgY + imgHeight + 41), (float) shareTemplateSize - 18, (float) shareTemplateSize - 18);

                                                // Sized for twice the box width so the text fills
                                                // about two lines. With a 600 template the box is
                                                // 600 - 36 = 564 wide, and the size is chosen for
                                                // 1128, which the layout wraps over its two allowed
                                                // lines.
                                                setTextSizeForWidth(myPaint, shareTemplateSize * 2 - ((18 * 2 * 2)), sTemp);
                                                TextPaint textPaint = new TextPaint(myPaint);

                                                // StaticLayout.Builder needs API level 23 or later
                                                // at run time, and setMaxLines(2) leaves out any
                                                // text past the second line.
                                                StaticLayout mTextLayout = StaticLayout.Builder.obtain(sTemp, 0, sTemp.length(), textPaint, (int)imageBounds.width())
                                                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                                                        .setMaxLines(2)
                                                        .setLineSpacing(1.0f, 1.0f)
                                                        .setIncludePad(false)
                                                        .build();
                                                // The layout draws from its own top-left corner,
                                                // hence the translate. save and restore undo it, so
                                                // any later drawing uses the canvas's original
                                                // origin.
                                                canvas.save();
                                                canvas.translate(imageBounds.left, imgY + imgHeight + 41);
                                                mTextLayout.draw(canvas);
                                                canvas.restore();
                                            }
                                        }
                                    }
                                }

                                //Share single image
                                Uri u = null;
                                // The image is written to the external storage root under the
                                // fixed name and then exposed through the FileProvider authority
                                // below. getUriForFile throws when the provider's configured paths
                                // don't cover this location.
                                File f = new File(Environment.getExternalStorageDirectory(), DEFAULT_SHARE_IMAGE_NAME);
                                FileOutputStream fOutputStream = null;

                                try {
                                    fOutputStream = new FileOutputStream(f);
                                    // At quality 100 the JPEG encoder loses as little detail as it
                                    // can, and the alpha channel of the ARGB bitmap is dropped.
                                    backgroundBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
                                    fOutputStream.flush();

                                    File privateFile = new File(Environment.getExternalStorageDirectory() + "/" + DEFAULT_SHARE_IMAGE_NAME);
                                    // Any failure while writing or resolving the URI is caught
                                    // below and leaves u null, so the email still goes out with
                                    // subject and link but no attachment.
                                    u = FileProvider.getUriForFile(activity, "com.lorrolor.fileprovider", privateFile);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // Closing in finally releases the stream even when compress or
                                    // getUriForFile throws.
                                    if (fOutputStream != null) {
                                        try {
                                            fOutputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                try {
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.putExtra(Intent.EXTRA_EMAIL, "");
                                    intent.putExtra(Intent.EXTRA_SUBJECT, sEmail);
                                    intent.putExtra(Intent.EXTRA_TEXT, socialURLFinal);
                                    if (u != null) {
                                        intent.putExtra(Intent.EXTRA_STREAM, u);
                                        // The read grant lets the receiving mail app open the
                                        // content URI.
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    }
                                    intent.setType("message/rfc822");
                                    activity.startActivity(Intent.createChooser(intent, "Send email..."));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            break;
                        }
                        case 1: //Text Message
                        {
                            try {

                                // A custom caption replaces the message and drops the link.
                                // Without one, the link is added on its own line, so message
                                // "Song" and link L give "Song \nL".
                                String sms = msg.toString();
                                if(customCaption != null && !customCaption.equalsIgnoreCase("")) {
                                    sms = customCaption;

                                    // Do artist/song exist?  If they do, replace in customCaption
                                    if(sArtist != null && !sArtist.equalsIgnoreCase("") && sSong != null && !sSong.equalsIgnoreCase("")) {
                                        sms = customCaption.replace("__CAPTION__", sArtist + " - " + sSong);
                                    }
                                    else {
                                        // If artist or song is missing or empty, the placeholder
                                        // gets the default message.
                                        sms = customCaption.replace("__CAPTION__", msg.toString());
                                    }
                                }
                                else if(!socialURLFinal.equalsIgnoreCase("")) {
                                    sms = sms + " \n" + socialURLFinal;
                                }

                                // ACTION_SENDTO with an sms: URI and the sms_body extra pre-fills
                                // the body in a messaging app. startActivity throws when no app
                                // handles it, which leads to the catch below.
                                Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                                smsIntent.setData(Uri.parse("sms:")); //Only sms apps should handle this
                                smsIntent.putExtra("sms_body", sms);
                                activity.startActivity(smsIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // The Material alert theme exists only from Lollipop on, so older
                                // devices get the default dialog theme.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                                } else {
                                    builder = new AlertDialog.Builder(activity);
                                }
                                builder
                                    .setTitle("Send Message...")
                                    .setMessage("Unable to send a Text Message from this device.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            /* Do Nothing */
                                        }
                                    })
                                    .show();
                            }
                            break;
                        }
                        case 2: //Twitter
                        {
                            Log.i(getClass().getSimpleName(), "Twitter: " + Owner_TW);
                            // The tweet starts as the message plus the link and then gets " via
                            // @handle". A custom caption later replaces all of it, link and handle
                            // included.
                            String tweetSocialString = msg.toString();
                            Bitmap sharePreviewBitmap = null;
                            if (socialURLFinal != null) {
                                tweetSocialString += " " + socialURLFinal;
                            }

                            // An empty or "undefined" preference falls back to the resource. The
                            // check below then leaves out the mention when the resource is also
                            // empty or "undefined".
                            if(Owner_TW == null || Owner_TW.equalsIgnoreCase("") || Owner_TW.equalsIgnoreCase("undefined")) {
                                Owner_TW = activity.getResources().getString(R.string.twitter);
                            }

                            if(Owner_TW != null && !Owner_TW.equalsIgnoreCase("") && !Owner_TW.equalsIgnoreCase("undefined")) {
                                tweetSocialString += " via @" + Owner_TW;
                            }

                            // Don't include a "preview image" if related to YouTube and the text has the url to a video
                            if(!(socialURLFinal != null && socialURLFinal.contains("youtube.com"))) {
                                sharePreviewBitmap = img;
                            }

                            //Does custom caption exist?
                            if(customCaption != null && !customCaption.equalsIgnoreCase("")) {
                                tweetSocialString = customCaption;
                                String sDescription = msg.toString();

                                // Do artist/song exist?  If they do, replace in customCaption
                                if(sArtist != null && !sArtist.equalsIgnoreCase("") && sSong != null && !sSong.equalsIgnoreCase("")) {
                                    sDescription = sArtist + " - " + sSong;
                                }

                                //Quick Max check
                                if(sDescription.length() > maxCaption) {
                                    // Cuts the inserted description to maxCaption characters, the
                                    // ellipsis included: with maxCaption 50, a 60-character
                                    // description keeps 47 characters plus "...". This needs
                                    // maxCaption of at least 3. It is always assigned when
                                    // customCaption is non-empty, because setCustomCaption sets
                                    // both.
                                    sDescription = sDescription.substring(0, maxCaption - 3) + "...";
                                }

                                tweetSocialString = tweetSocialString.replace("__CAPTION__", sDescription);
                            }

                            // Fall back to the web share page when native sharing is off or unavailable
                            if(activity.getResources().getString(R.string.shareNative).equalsIgnoreCase("N") || !initShareIntent("twitter", "", tweetSocialString, sharePreviewBitmap)) {
                                //Create local URL
                                String tweetUrl = "http://twitter.com/share?count=horizontal&original_referer=http%3A%2F%2Fwww.radioapp.example%2F" + activity.getResources().getString(R.string.username) + "%2F";
                                // The web share page gets the default message and the link, not
                                // the custom caption, each URL-encoded as UTF-8. Because ||
                                // short-circuits, a shareNative value of "N" in any case skips
                                // initShareIntent and always comes here.
                                try {
                                    tweetUrl += "&url=" + URLEncoder.encode(socialURLFinal, "utf-8");
                                    tweetUrl += "&text=" + URLEncoder.encode(msg.toString(), "utf-8");
                                } catch (UnsupportedEncodingException e1) {
                                    e1.printStackTrace();
                                }

                                // The via parameter is added only for a non-empty handle, and the
                                // handle is added without URL encoding.
                                if(Owner_TW == null || Owner_TW.equalsIgnoreCase("")) { //Skip parameter
                                }
                                else {
                                    tweetUrl += "&via=" + Owner_TW;
                                }
                                Log.i(getClass().getSimpleName(), "No Twitter Intent.  Launch URL: " + tweetUrl);
                                // ACTION_VIEW on the built URL opens it in an app that handles web
                                // links.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
                                activity.startActivity(intent);
                            }

                            break;
                        }
                        case 3: //Facebook
                        {
                            Log.i(getClass().getSimpleName(), "Share Article on Facebook: " + msg + " /  URL: " + socialURLFinal);
                            // The Facebook app gets the image only when the link is empty; with a
                            // link it gets text alone.
                            Bitmap fbPostImage = img;

                            //Share the image only when there is no link
                            fbPostImage = (!socialURLFinal.equalsIgnoreCase("") ? null : fbPostImage);

                            // Native share text is the message or filled caption, a newline, then
                            // the link. The web sharer below instead takes the link as u and the
                            // default message as t.
                            String fbShareMsg = msg.toString();
                            //Does custom caption exist?
                            if(customCaption != null && !customCaption.equalsIgnoreCase("")) {
                                fbShareMsg = customCaption;
                                String sDescription = msg.toString();

                                // Do artist/song exist?  If they do, replace in customCaption
                                if(sArtist != null && !sArtist.equalsIgnoreCase("") && sSong != null && !sSong.equalsIgnoreCase("")) {
                                    sDescription = sArtist + " - " + sSong;
                                }
                                fbShareMsg = fbShareMsg.replace("__CAPTION__", sDescription);
                            }

                            //Fall back to the web sharer when native sharing is off or unavailable
                            if (activity.getResources().getString(R.string.shareNative).equalsIgnoreCase("N") || !initShareIntent("facebook", "", fbShareMsg + "\n" + socialURLFinal, fbPostImage)) {
                                // Reached only when shareNative is "N" or no installed app's
                                // package or activity name contains "facebook".
                                try {
                                    Intent fbshareIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/sharer.php?u=" + URLEncoder.encode(socialURLFinal, "utf-8") + "&t=" + URLEncoder.encode(msg.toString(), "utf-8")));
                                    activity.startActivity(fbshareIntent);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                        case 4: //Instagram
                        {
                            // Instagram needs an image and has no web fallback, so without an
                            // image the user only sees this message.
                            if (img == null) {
                                builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                                builder
                                        .setTitle("No Image To Share")
                                        .setMessage("This post does not have an image associated with it.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                /* Do Nothing */
                                            }
                                        })
                                        .show();
                            } else {
                                // The caption is filled as in the email and Facebook branches,
                                // with no length limit.
                                String instagramShareMsg = msg.toString();
                                //Does custom caption exist?
                                if(customCaption != null && !customCaption.equalsIgnoreCase("")) {
                                    instagramShareMsg = customCaption;
                                    String sDescription = msg.toString();

                                    // Do artist/song exist?  If they do, replace in customCaption
                                    if(sArtist != null && !sArtist.equalsIgnoreCase("") && sSong != null && !sSong.equalsIgnoreCase("")) {
                                        sDescription = sArtist + " - " + sSong;
                                    }

                                    instagramShareMsg = instagramShareMsg.replace("__CAPTION__", sDescription);
                                }


                                Log.i(getClass().getSimpleName(), "Share Instagram: " + instagramShareMsg);
                                // initShareIntent returns false only when no matching app is
                                // found. A match that then fails to start still counts as found,
                                // so this dialog does not show in that case.
                                if (!initShareIntent("instagram", "", instagramShareMsg, img)) {
                                    builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                                    builder
                                        .setTitle("Instagram Not Available")
                                        .setMessage("Unable to share to Instagram from this device.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {  /* Do Nothing */ }
                                        }).show();
                                }
                            }
                            break;
                        }
                    }

                    // Logged after every choice, whether or not the share started, with the
                    // default message and the resolved link; Image is always recorded as "n/a".
                    if (activity != null) {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                        Bundle params = new Bundle();
                        params.putString("Headline", msg.toString());
                        params.putString("Link", socialURLFinal);
                        params.putString("Image", "n/a");
                        mFirebaseAnalytics.logEvent(activity.getString(R.string.GA_SHAREITEM), params);
                    }
                }
            });
        // show() returns at once, and all sharing happens later in onClick.
        builder.show();
    }

    /**
     * Finds the first ACTION_SEND activity for image/jpeg whose package or class name, lowercased,
     * contains type, and starts a chooser limited to that package. It returns true once a match is
     * found, whether or not the launch worked. It returns false when nothing matches, which tells
     * callers to use their fallback. Every caller here passes "" as subject.
     */
    private boolean initShareIntent(final String type, String subject, String sContent, Bitmap bitmap) {
        boolean found = false;

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The query always asks for image/jpeg, even for text-only shares, so apps that accept
        // only text are not found.
        intent.setType("image/jpeg");

        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);

        // An empty list goes straight to return false.
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                // Matching is by substring, so type "twitter" matches any package or activity name
                // containing it. The break below makes the first match in the list win.
                if (info.activityInfo.packageName.toLowerCase(Locale.ENGLISH).contains(type) || info.activityInfo.name.toLowerCase(Locale.ENGLISH).contains(type)) {
                    String packageName = info.activityInfo.packageName;
                    Log.v(getClass().getSimpleName(), "Share to Package: " + packageName);

                    // Without a bitmap, the same intent is switched to text/plain and sent with
                    // the subject and text only.
                    if (bitmap == null) {
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(Intent.EXTRA_TEXT, sContent);
                        intent.setPackage(packageName);
                        activity.startActivity(Intent.createChooser(intent, "Share via"));
                    }
                    else
                    {
                        //Add image overlay?
                        Bitmap backgroundBitmap = bitmap;
                        // The template drawing below follows the email branch of Share, except
                        // that the two-line title comes from sTitle instead of the message.
                        int resID = activity.getResources().getIdentifier("share_template", "drawable",  activity.getPackageName());
                        if (resID != 0)
                        {
                            Bitmap imgTemplate = BitmapFactory.decodeResource(activity.getResources(), resID);
                            int imgWidth = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateImageDimensions));
                            int imgX = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateX));
                            int imgY = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateY));
                            int imgHeight = imgWidth;
                            int shareTemplateSize = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateSize));

                            if (imgTemplate != null)
                            {
                                //Scale the image to fit in share template
                                if (bitmap.getWidth() > bitmap.getHeight()) {
                                    //Correct image's height
                                    float ratio = ((float) bitmap.getHeight() / (float) bitmap.getWidth());
                                    // Same fitting as in Share: an 800x400 bitmap in a 600 slot
                                    // becomes 600x300 and moves down 150 pixels.
                                    imgHeight = (int) ((float) imgHeight * ratio);
                                    imgY += (int) ((imgWidth - imgHeight) / 2);
                                    //imgX is unchanged
                                }
                                else {
                                    //Correct image's width
                                    float ratio = ((float) bitmap.getWidth() / (float) bitmap.getHeight());
                                    imgWidth = (int) ((float) imgWidth * ratio);
                                    // Uses the unscaled slot width from resources, so a 400x800
                                    // bitmap in a 600 slot becomes 300 wide and moves right 150.
                                    imgX += ((Integer.valueOf(activity.getResources().getString(R.string.shareTemplateImageDimensions)) - imgWidth) / 2);
                                    //imgHeight is unchanged
                                    //imgY is unchanged
                                }

                                //Draw bitmap from resources
                                imgTemplate = Bitmap.createScaledBitmap(imgTemplate, shareTemplateSize, shareTemplateSize, false);
                                Bitmap shareImg = Bitmap.createScaledBitmap(bitmap, imgWidth, imgHeight, false);
                                backgroundBitmap = Bitmap.createBitmap(shareTemplateSize, shareTemplateSize, Bitmap.Config.ARGB_8888); //Image Share size
                                Canvas canvas = new Canvas(backgroundBitmap);
                                canvas.drawBitmap(imgTemplate, 0, 0, null);

                                //Draw shared image inside the template
                                canvas.drawBitmap(shareImg, imgX, imgY, null);

                                if(activity.getResources().getString(R.string.sharePrintDetails).equals("Y")) {
                                    //Print Artist and Song title
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                                    String OwnerSecColor = prefs.getString("OWNER_SECCOLOR", activity.getResources().getString(R.string.owner_sec_color));

                                    Paint myPaint = new Paint();
                                    String sTemp;

                                    if(sArtist != null && sSong != null) {
                                        myPaint.setTextAlign(Paint.Align.CENTER);

                                        //Artist
                                        sTemp = sArtist.toUpperCase(Locale.US);
                                        if(OwnerSecColor != null && OwnerSecColor.length() == 6) {
                                            OwnerSecColor = "#" + OwnerSecColor;
                                            myPaint.setColor(Color.parseColor(OwnerSecColor));
                                        }
                                        setTextSizeForWidth(myPaint, shareTemplateSize - (18 * 2), sTemp);
                                        canvas.drawText(sTemp, (shareTemplateSize / 2), imgY + imgHeight + 41, myPaint);

                                        //Song
                                        sTemp = sSong.toUpperCase(Locale.US);
                                        myPaint.setColor(Color.WHITE);
                                        setTextSizeForWidth(myPaint, shareTemplateSize - (18 * 2), sTemp);
                                        canvas.drawText(sTemp, (shareTemplateSize / 2), imgY + imgHeight + 41 + 41, myPaint);
                                    }
                                    else { //Print 1st 2 lines of title
                                        // Share sets sTitle before showing the dialog, so it is
                                        // non-null when reached from a dialog choice.
                                        sTemp = sTitle.toUpperCase(Locale.US);
                                        myPaint.setColor(Color.WHITE);
                                        RectF imageBounds = new RectF((float) 18, (float) (imgY + imgHeight + 41), (float) shareTemplateSize - 18, (float) shareTemplateSize - 18);

                                        // Twice the single-line width, to fill the two lines the
                                        // layout below allows.
                                        setTextSizeForWidth(myPaint, shareTemplateSize * 2- ((18 * 2 * 2)), sTemp);
                                        TextPaint textPaint = new TextPaint(myPaint);

                                        StaticLayout mTextLayout = StaticLayout.Builder.obtain(sTemp, 0, sTemp.length(), textPaint, (int)imageBounds.width())
                                                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                                                .setMaxLines(2)
                                                .setLineSpacing(1.0f, 1.0f)
                                                .setIncludePad(false)
                                                .build();
                                        canvas.save();
                                        canvas.translate(imageBounds.left, imgY + imgHeight + 41);
                                        mTextLayout.draw(canvas);
                                        canvas.restore();
                                    }
                                }
                            }
                        }

                        Uri u = null;
                        // Same file name as the email attachment, so the two paths overwrite each
                        // other's image.
                        File f = new File(Environment.getExternalStorageDirectory(), DEFAULT_SHARE_IMAGE_NAME);
                        FileOutputStream fOutputStream = null;
                        try {
                            fOutputStream = new FileOutputStream(f);
                            backgroundBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
                            fOutputStream.flush();

                            File privateFile = new File(Environment.getExternalStorageDirectory() + "/" + DEFAULT_SHARE_IMAGE_NAME);
                            // The authority here is the application package name plus
                            // ".fileprovider", while the email branch uses the literal
                            // "com.lorrolor.fileprovider". Each must match a declared provider for
                            // a URI to come back.
                            u = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", privateFile);

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (fOutputStream != null) {
                                try {
                                    fOutputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        try {
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            intent.putExtra(Intent.EXTRA_TEXT, sContent);
                            intent.setPackage(packageName);
                            if (u != null) {
                                intent.putExtra(Intent.EXTRA_STREAM, u);
                                intent.setType("image/*");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                intent.setType("text/plain");
                            }
                            // A failure to start is only logged, and found is still set to true
                            // below.
                            activity.startActivity(Intent.createChooser(intent, "Share to"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    found = true;
                    break;
                }
            }
            return found;
        }
        return false;
    }

    /**
     * Sets the paint's text size so the text spans about desiredWidth. It measures the text at a
     * trial size of 48, scales linearly, and caps the result at 40. For desiredWidth 564, a
     * measured width of 1200 gives 48 * 564 / 1200 = 22.56, and a measured width of 600 gives
     * 45.12, which is capped to 40. Empty text measures 0, the float division gives infinity, and
     * the cap turns that into 40.
     */
    private static void setTextSizeForWidth(Paint paint, float desiredWidth, String text) {
        final float testTextSize = 48f;
        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float desiredTextSize = (testTextSize * desiredWidth) / paint.measureText(text);
        if(desiredTextSize > 40D) {
            desiredTextSize = 40;
        }

        paint.setTextSize(desiredTextSize);
    }

    /**
     * Read when a dialog option is clicked, not when set; see the sArtist field for how null and
     * empty differ.
     */
    public void setArtist(String _sArtist) {
        sArtist = _sArtist;
    }

    /**
     * Paired with the artist: caption filling needs both non-empty, and the two-line image text
     * needs both non-null.
     */
    public void setSong(String _sSong) {
        sSong = _sSong;
    }

    /**
     * Stores the caption and parses the Twitter length limit. Null or empty text gives 50, and
     * text that isn't an integer makes parseInt throw, which the catch turns into 50. Any parsed
     * integer, including zero or a negative value, is kept as it is.
     */
    public void setCustomCaption(String _sCaption, String _sMaxCaption) {
        customCaption = _sCaption;
        try {
            if(_sMaxCaption != null && !_sMaxCaption.equalsIgnoreCase("")) {
                maxCaption = Integer.parseInt(_sMaxCaption);

                if(maxCaption == Float.NaN) {
                    maxCaption = 50;
                }
            }
            else {
                maxCaption = 50;
            }
        }
        catch(Exception ex) {
            maxCaption = 50;
            ex.printStackTrace();
        }
    }
}
