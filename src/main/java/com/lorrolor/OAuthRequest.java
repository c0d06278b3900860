/*
 * Sends one HTTP request signed with an OAuth 1.0 HMAC-SHA1 Authorization header and returns the
 * response body as a single string. The constructors choose what goes with the request: a token, a
 * raw body, form data, or a ready access token. setRequestMethod must be called before
 * sendRequest, because the method is part of the signed string and also decides whether form data
 * is sent. sendRequest builds the signature base string, signs it, sets the header, writes any
 * body and reads the reply. Any failure is caught and gives an empty string.
 */
package com.lorrolor;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OAuthRequest {

    private String mURL = null;
    private String mKey = null;
    private String mSecret = null;
    private String mToken = null;
    /**
     * Signed as given, so it should be uppercase; form data is used only when this equals "POST"
     * in any case.
     */
    private String strMethod = "GET";
    /**
     * Signed and sent as a form body only for POST requests.
     */
    private Map<String, String> postData = null;
    private String bodyText = null;

    /**
     * Used as the whole Authorization value, and only when the consumer key is "" (a null key
     * returns early from sendRequest).
     */
    private String accesssToken = null;

    public OAuthRequest(String sURL, String sKey, String sSecret, String sToken) {

        mURL = sURL;
        mKey = sKey;
        mSecret = sSecret;
        mToken = sToken;
    }

    public OAuthRequest(String sURL, String sKey, String sSecret, String sToken, String sBodyText) {

        mURL = sURL;
        mKey = sKey;
        mSecret = sSecret;
        mToken = sToken;
        bodyText = sBodyText;
    }

    /**
     * mToken stays null here, so the signing key becomes the consumer secret followed by "&".
     */
    public OAuthRequest(String sURL, String sKey, String sSecret, String sToken, String sAccessToken, boolean bTwoLegged) {

        mURL = sURL;
        mKey = sKey;
        mSecret = sSecret;
        accesssToken = sAccessToken;
    }

    public OAuthRequest(String sURL, String sKey, String sSecret, String sToken, Map<String, String> pData) {

        mURL = sURL;
        mKey = sKey;
        mSecret = sSecret;
        mToken = sToken;
        postData = pData;
    }

    /**
     * Returns "" when the URL, key or secret is null, or when any step throws, including the error
     * status that getInputStream reports as an IOException.
     */
    public String sendRequest() {

        String sResponse = "";

        if (mURL == null || mKey == null || mSecret == null) return sResponse;

        InputStream inputStream = null;

        try {

            //Generate the OAuth header

            //You need to sign the request with a combination of the consumer secret and the oauth token secret
            String secretKeyString = mSecret + "&" + (mToken == null ? "" : mToken);

            // The nonce and timestamp are generated once and reused in both the signed string and
            // the header, so the two always agree.
            String nonce = generateNonce();
            String timestamp = generateTimestamp();

            // The signature base string is the method, the encoded URL without its query and every
            // parameter (the oauth_* ones, the query's and a POST's form data), each name and value
            // encoded, sorted by name, then value, joined and encoded once more (RFC 5849 3.4.1).
            List<String> parameters = new ArrayList<>(Arrays.asList("oauth_consumer_key=" + encode(mKey), "oauth_nonce=" + nonce,
                    "oauth_signature_method=HMAC-SHA1", "oauth_timestamp=" + timestamp, "oauth_version=1.0"));
            // Query parameters take part in the signature, while the base URL below has its query
            // stripped.
            Uri uri = Uri.parse(mURL);
            for (String name : uri.getQueryParameterNames()) {
                for (String value : uri.getQueryParameters(name)) parameters.add(encode(name) + "=" + encode(value));
            }
            if (postData != null && strMethod.equalsIgnoreCase("POST")) {
                for (Map.Entry<String, String> entry : postData.entrySet()) parameters.add(encode(entry.getKey()) + "=" + encode(entry.getValue()));
            }
            // A space sorts before every character of an encoded name, so "a" comes before "a1".
            Collections.sort(parameters, (a, b) -> a.replace('=', ' ').compareTo(b.replace('=', ' ')));
            String toSign = strMethod + "&" + encode(mURL.split("\\?")[0]) + "&" + encode(TextUtils.join("&", parameters));

            String signature = generateSignature(toSign, secretKeyString);
            // Base64.DEFAULT inserts line breaks, which would break the quoted header value.
            signature = signature.replace("\n","");
            // Base64 output can hold "+", "/" and "=", which become %2B, %2F and %3D in the
            // header.
            signature = URLEncoder.encode(signature, "utf-8");

            Log.i(this.getClass().getSimpleName(), "Load URL:" + mURL);
            URL url = new URL(mURL);
            url.openConnection();

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(strMethod);
            // The consumer key and the other oauth values go into the header unencoded; only the
            // signature is percent-encoded.
            if (!mKey.equalsIgnoreCase("")) {
                connection.setRequestProperty("Authorization", "OAuth oauth_consumer_key=\"" + mKey + "\", oauth_nonce=\"" + nonce + "\", oauth_signature=\"" + signature + "\", oauth_signature_method=\"HMAC-SHA1\", oauth_timestamp=\"" + timestamp + "\", oauth_version=\"1.0\"");
            } else if (accesssToken != null && !accesssToken.equalsIgnoreCase("")) {
                connection.setRequestProperty("Authorization", "OAuth " + accesssToken);
            }

            //log the request headers (credentials are left out)
            for (String sHeader : connection.getRequestProperties().keySet()) {
                // The Authorization value is skipped so that credentials stay out of the log.
                if (sHeader != null && !sHeader.equalsIgnoreCase("Authorization")) {
                    List<String> headerValues = connection.getRequestProperties().get(sHeader);
                    for (String sHeaderValue : headerValues) {
                        Log.i(this.getClass().getSimpleName(), sHeader + ":" + sHeaderValue);
                    }
                }
            }

            //add post data
            if (postData != null && postData.size() > 0 && strMethod.equalsIgnoreCase("POST")) {
                // Uri.Builder percent-encodes each key and value into the form body.
                Uri.Builder builder = new Uri.Builder();

                // First create the uri
                for (Map.Entry<String, String> entry : postData.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }

                String sParamsEncoded = builder.build().getEncodedQuery();

                //get the output stream and write bytes (Store the type of content)
                connection.setDoOutput(true);
                // setDoOutput must come before getOutputStream, or opening the stream fails.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(sParamsEncoded);
                writer.flush();
                writer.close();
                os.close();
            } else if (bodyText != null) {
                //get the output stream and write bytes (Store the type of content)
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(bodyText);
                writer.flush();
                writer.close();
                os.close();

            }

            // Opening the output stream already connects, so here connect matters only when no
            // body was written.
            connection.connect();

            //log the response code
            Log.i(this.getClass().getSimpleName(), connection.getResponseCode() + " " + connection.getResponseMessage());
            // getResponseCode has already sent the request and read the status line before the
            // body is read here.
            inputStream = connection.getInputStream();

            BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            // readLine drops line breaks, so multi-line replies come back joined without
            // separators.
            while ((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr);

            streamReader.close();

            sResponse = responseStrBuilder.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            try{
                if (inputStream !=null){
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sResponse;
    }

    private final String oauth_version = "1.0";
    /**
     * Seeded from System.nanoTime; only generateNonce uses it.
     */
    private final Random random = new Random(System.nanoTime());

    /**
     * Generate timestamp for OAuth header.
     * Subclasses may override this to use their own timestamp.
     */
    protected String generateTimestamp() {
        // Whole seconds since the epoch, e.g. 1234567 ms gives "1234".
        return Long.toString(System.currentTimeMillis() / 1000L);
    }

    /**
     * Generate nonce for OAuth header.
     * Subclasses may override this to use their own nonce.
     */
    protected String generateNonce() {
        // May be negative, e.g. "-42"; "-" is unreserved, so the nonce is used unencoded.
        return Long.toString(random.nextLong());
    }

    /**
     * Generates a signature from source based on the key
     */
    private static String generateSignature(String source, String key) throws GeneralSecurityException {

        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(keySpec);
            byte[] byteHMAC = mac.doFinal(source.getBytes("UTF-8"));
            // trim removes the trailing line break that Base64.DEFAULT appends.
            return Base64.encodeToString(byteHMAC, Base64.DEFAULT).trim();
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /** Percent-encodes as OAuth asks (RFC 3986): unreserved characters stay, a space is %20. */
    private static String encode(String value) throws UnsupportedEncodingException {
        // URLEncoder does form encoding, so it is corrected afterwards: "a b*~" becomes "a+b*%7E",
        // then "a%20b%2A~".
        return URLEncoder.encode(value, "utf-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    public String getRequestMethod(){
        return strMethod;
    }

    /**
     * Call before sendRequest; the value is signed and sent exactly as given.
     */
    public void setRequestMethod(String sMethod){
        strMethod = sMethod;
    }

}
