/*
 * Runs a login off the main thread: doInBackground checks connectivity and the URL, may load the
 * saved credentials from the local Login table, then POSTs username and password and parses the
 * JSON reply. On success it saves user ID, username, password and token under the fixed key
 * LOGINID, so a later task can log in from that row without user input. strMessage carries the
 * reason for a failure from the background thread to onPostExecute, which passes it with the
 * result to the delegate on the UI thread. logout deletes that same row.
 */
package com.lorrolor.account;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrolor.CommonFunctions;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.soundcloud.api.Http;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Void, Boolean> {

	private Activity activity;
	private LoginTaskDelegate delegate;
	/**
	 * Stays empty when an exception ends the request, so the delegate then gets false with an
	 * empty message.
	 */
	private String strMessage = "";
	
	private Boolean bUseCurrent;
	private String username;
	private String password; 
	public final static int LOGINID = 1;
	
	/**
	 * Leaves username and password null, so unless _bUseCurrent is true the run stops at the
	 * username check.
	 */
	public LoginTask (Activity act, LoginTaskDelegate _delegate, Boolean _bUseCurrent) {
		this.activity = act;
		this.delegate = _delegate;
		this.bUseCurrent = _bUseCurrent;
	}
	
	/**
	 * Leaves bUseCurrent null, so the stored row is never read and these values are sent as given.
	 */
	public LoginTask (Activity act, LoginTaskDelegate _delegate, String _username, String _password) {
		this.activity = act;
		this.delegate = _delegate;
		this.username = _username;
		this.password = _password;
	}
	
	@Override
    protected Boolean doInBackground(String... url) {
    	// Only the first argument is read, and execute must be given at least one or this index
    	// throws.
    	String serviceUrl = url[0];
    	SQLiteDatabase myDb = null;
    	
    	
    	if (!CommonFunctions.HasInternetConnection(activity)) {
    		Log.i(this.getClass().getSimpleName(), "No Connection");
    		strMessage = "No Connection.  Please try again";
    		return false;   
    	}
    	
        if(serviceUrl == null || serviceUrl.equalsIgnoreCase("")) {
        	Log.i(this.getClass().getSimpleName(), "No URL");
        	strMessage = "An internal error occurred.  Please reset your app (code: 1001)";
    		return false;
        }
        
        if(bUseCurrent != null && bUseCurrent) {
        	try {
        		myDb = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
    			
    			String strSQL = "SELECT username, password FROM Login where loginId = '" + LOGINID + "'";
    			Log.i(this.getClass().getSimpleName(), "SQL: " + strSQL);
    			
    			Cursor c =  myDb.rawQuery(strSQL, null);
    			// On a fresh cursor moveToNext moves to the first row, and with loginId as primary
    			// key at most one row matches.
    			if(c != null && c.moveToNext()) {
    				username = c.getString(0);
    				password = c.getString(1);
    				
    				if(c != null && !c.isClosed()) {
    					c.close();
    				}
    			} else {
    				if(c != null && !c.isClosed()) {
    					c.close();
    				}
    				strMessage = "No Login Stored";
    				return false;
    			}
    		} catch (SQLException e) {
    			e.printStackTrace();
    		} catch (Exception e) {
    			e.printStackTrace();
    		} finally {
    			if (myDb != null) {
    				myDb.close();
    			}	
    		}
        }
        
        if(username == null || username.equalsIgnoreCase("")) {
        	strMessage = "Please enter your username";
    		return false;
        }
        
        if(password == null || password.equalsIgnoreCase("")) {
        	strMessage = "Please enter your password";
    		return false;
        }
        
        Log.i(this.getClass().getSimpleName(), "Login URL: " + serviceUrl);
        
        try {        
        	Map<String, String> params = new HashMap<>();
			params.put("username", username);
			params.put("password", password);
			
			OAuthRequest get = new OAuthRequest(serviceUrl, "", "", "", params);
			
			get.setRequestMethod("POST");
			String jsonResult = get.sendRequest();
			
			if(jsonResult == null || jsonResult.isEmpty()) {
				strMessage = "Invalid response from the server.  Please try again. (code: 1002)";
	    		return false;
			}
			
			jsonResult = Http.formatJSON(jsonResult);
			
			JSONObject jObject = new JSONObject(jsonResult);
			
			// Only a "result" of "success", in any letter case, counts as a login. A reply without
			// that key, or with any other value, is reported as bad credentials. Example:
			// {"result":"SUCCESS","ID":"7"} succeeds and stores an empty token.
			if(jObject.has("result") && jObject.getString("result").equalsIgnoreCase("success")) {
				Log.i(this.getClass().getSimpleName(), "Login - Success");
				
				String userId = "";
				String token = "";
				
				if(jObject.has("ID")) userId = jObject.getString("ID");
				if(jObject.has("token")) token = jObject.getString("token");
				
				myDb = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
        		// Creating the table here, before the insert, lets the first successful login
        		// store a row. INSERT OR REPLACE then keeps a single row per loginId.
        		myDb.execSQL("CREATE TABLE IF NOT EXISTS Login(loginId TEXT PRIMARY KEY ASC, userId TEXT, username TEXT, password TEXT, token TEXT);");
				
				// values are bound, so the logged statement holds no credentials
				String strSQL = "INSERT OR REPLACE INTO Login(loginId, userId, username, password, token) VALUES(?, ?, ?, ?, ?);"; 
				Log.i(this.getClass().getSimpleName(), "SQL Insert: " + strSQL);
				myDb.execSQL(strSQL, new Object[] { String.valueOf(LOGINID), userId, username, password, token });
				
				return true;
			} else {
				Log.i(this.getClass().getSimpleName(), "Login - Failed");
				strMessage = "Invalid Username/Password. Please try again";
	    		return false;
			}
        } catch (JSONException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError ee) {
			ee.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (myDb != null) {
				myDb.close();
			}	
		}
        // Reached only after an exception above, once the finally block has closed the database.
        return false;
    }
	
	@Override
	protected void onPostExecute(Boolean success) {
        if (delegate != null) {
        	delegate.loginTaskComplete(success, strMessage);
        }
    }
	
	/**
	 * Runs on the caller's thread, not in the background. Errors are logged and swallowed, and a
	 * delete with no matching row changes nothing.
	 */
	public void logout() {
		Log.i(this.getClass().getSimpleName(), "Logout");
		SQLiteDatabase myDb = null;
    	try {
    		myDb = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
		
    		// LOGINID is written as quoted text to match the TEXT key that the insert stores
    		// through String.valueOf.
    		String strSQL = "DELETE from Login where loginId = '" + LOGINID + "'";
    		Log.i(this.getClass().getSimpleName(), "SQL Insert: " + strSQL);
    		
    		myDb.execSQL(strSQL);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError ee) {
			ee.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (myDb != null) {
				myDb.close();
			}	
		}
	}
		
	public interface LoginTaskDelegate {
		void loginTaskComplete(Boolean success, String message);
	}

}
