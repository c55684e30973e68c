/*
 * Holds the signed-in user's tokens and profile in the private "UserData" preferences, as a
 * process-wide Observable singleton. saveUser and clear update the stored values and then notify
 * observers, with no argument, on the calling thread; saveToken does not notify.
 */
package com.cyrelor.base.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieSyncManager;

import com.cyrelor.base.net.models.AccessToken;
import com.cyrelor.base.net.models.User;

import java.util.Observable;

public class UserSession extends Observable {


	// -- Singleton --------------------------------------------------------------

	private static UserSession instance;

	public static synchronized UserSession getInstance(Context context) {
		if (instance == null)
			instance = new UserSession(context);
		return instance;
	}

	
	// -- Properties -------------------------------------------------------------
	
	private final SharedPreferences prefs;


	// --------------------------------------------
	
	private UserSession(Context context) {
		prefs = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
		
		// CookieSyncManager is set up once, when the singleton is first built.
		CookieSyncManager.createInstance(context);
	}


	// -- Persist Token --------------------------------------------------------

	@SuppressLint("CommitPrefEdits")
	public void saveToken(AccessToken accessToken) {
		prefs.edit()
				.putString("api.token", accessToken.access_token)
				.putString("api.refresh", accessToken.refresh_token)
				.apply();
	}
	
	
	// -- Persist User ---------------------------------------------------------
	
	@SuppressLint("CommitPrefEdits")
	public void saveUser(User user) {
		prefs.edit()
				.putString("api.user.id", user.id)
				.putString("api.user.name", user.name)
				.putString("api.user.email", user.email)
				.putBoolean("api.user.is_author", user.isAuthor())
				.apply();

		// notify
		setChanged();
		// apply updates the in-memory values at once, so observers reading the session here
		// already see the new user.
		notifyObservers();
	}
	
	
	// -- Retrieve User data ---------------------------------------------------
	
	public String getToken() {
		return prefs.getString("api.token", null);
	}

	public String getUserName() {
		return prefs.getString("api.user.name", null);
	}

	public String getUserEmail() {
		return prefs.getString("api.user.email", null);
	}
	
	public String getRefreshToken() {
		return prefs.getString("api.refresh", null);
	}

	public boolean isLoggedIn() {
		// Login is judged by the stored user id alone, not by the token.
		return prefs.getString("api.user.id", null) != null;
	}

	public boolean isAuthor() {
		// Author status also requires a stored user id, so a leftover author flag alone never
		// counts.
		return prefs.getString("api.user.id", null) != null && prefs.getBoolean("api.user.is_author", false);
	}
	

	// -- Clear ----------------------------------------------------------------
	
	@SuppressLint("CommitPrefEdits")
	public void clear() {
		// Removes all six keys, tokens included, in one edit.
		prefs.edit()
				.remove("api.user.id")
				.remove("api.user.name")
				.remove("api.user.is_author")
				.remove("api.user.email")
				.remove("api.token")
				.remove("api.refresh")
				.apply();

		// notify
		setChanged();
		notifyObservers();
	}
}
