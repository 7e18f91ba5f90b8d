/*
 * Settings entry that switches between Last.fm login and logout, choosing its title, summary and
 * behaviour from the stored session key. With no key, a tap shows a username and password dialog;
 * confirming saves the username as this preference's value and runs LoginTask, which calls
 * LastFmUtils.createSession in the background. With a key, a tap skips the dialog and runs
 * LoginTask with no credentials, which deletes the session data. Afterwards a toast shows the
 * result, and the title and summary are refreshed.
 */
package com.selnenix.cartunes.lastfm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;

public class LoginPreference extends DialogPreference {

	private TextView mUsernameView;
	private TextView mPasswordView;
	private String mUsername = null;
	private String mPassword = null;
	/**
	 * Filled lazily by getPreferences; LoginTask sets it to null so it is fetched again.
	 */
	private SharedPreferences mPreferences;

	public LoginPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LoginPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoginPreference(Context context) {
		this(context, null);
	}
	
	private SharedPreferences getPreferences() {
		if (mPreferences==null) {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		}
		return mPreferences;
	}
	
	@Override
	public CharSequence getTitle() {
		String sessionKey = getPreferences().getString("lastFmSessionKey", null);
		if (sessionKey!=null && sessionKey.length()>0) {
			return getContext().getText(R.string.scrobble_logout_settings);
		} else {
			return getContext().getText(R.string.scrobble_login_settings);
		}
	}
	
	@Override
	public CharSequence getSummary() {
		String sessionKey = getPreferences().getString("lastFmSessionKey", null);
		if (sessionKey!=null && sessionKey.length()>0) {
			return getContext().getText(R.string.scrobble_logout_settings_summary);
		} else {
			return getContext().getText(R.string.scrobble_login_settings_summary);
		}
	}
	
	@Override
	protected void showDialog(Bundle state) {
		String sessionKey = mPreferences.getString("lastFmSessionKey", null);
		if (sessionKey!=null && sessionKey.length()>0) {
			// With the credentials cleared, LoginTask takes the logout path.
			mUsername = null;
			mPassword = null;
			new LoginTask().execute(this);
		} else {
			super.showDialog(state);			
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.login_preference, null);
		mUsernameView = (TextView) view.findViewById(R.id.username_edit);
		mPasswordView = (TextView) view.findViewById(R.id.password_edit);
		// Prefills the saved username, or "" if none; the password is never stored.
		mUsernameView.setText(getPersistedString(""));
		builder.setView(view);
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			if (mUsernameView!=null) {
				mUsername = mUsernameView.getText().toString();
				persistString(mUsername);
			}
			if (mPasswordView!=null) {
				mPassword = mPasswordView.getText().toString();				
			}
			new LoginTask().execute(this);
		}
	}

	private class LoginTask extends AsyncTask<LoginPreference, Integer, String> {
		
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			String loadingText;
			// Uses the same credential test as doInBackground to choose the label.
			if (mUsername!=null && mUsername.length()>0 && mPassword!=null && mPassword.length()>0) {
				loadingText = getContext().getString(R.string.connecting_lastfm);
			} else {
				loadingText = getContext().getString(R.string.delete_lastfm);
			}
			dialog = ProgressDialog.show(getContext(), "", loadingText, true);			
		}
		
		@Override
		protected String doInBackground(LoginPreference... params) {
			Context context = getContext();
			String resultMessage = null;
			// Login success is judged by reading the key back after createSession commits it.
			if (mUsername!=null && mUsername.length()>0 && mPassword!=null && mPassword.length()>0) {
				LastFmUtils.createSession(getContext(), mUsername, mPassword);
				String sessionKey = getPreferences().getString("lastFmSessionKey", null);
				if (sessionKey!=null && sessionKey.length()>0) {
					resultMessage = context.getString(R.string.lastfm_login_success);
				} else {
					resultMessage = context.getString(R.string.lastfm_login_failed);
				}
			} else {
				// Logout leaves the message null, so no toast is shown.
				LastFmUtils.deleteSessionData(getContext());
			}
	        try {
	        	// Keeps the progress dialog up at least one more second after the work is done.
	        	Thread.sleep(1000);
	        } catch (InterruptedException e) {
	        }
            mPreferences = null;
			return resultMessage;
		}

		@Override
		protected void onPostExecute(String result) {
			this.dialog.dismiss();
			if (result!=null && result.length()>0) {
				CarTunesApp.showToast(getContext(), result);
			}
			// Title and summary are recomputed from the newly stored key.
			setTitle(getTitle());
			setSummary(getSummary());
		}
		
	}
	
}
