/*
 * A settings row that logs the LastFmScrobbler in or out. Its title and summary are read from the
 * current login state on every call. A click while logged in runs a logout task with no dialog.
 * Otherwise a dialog asks for username and password and, on confirm, runs a login task. The task
 * shows a progress dialog, calls the scrobbler off the UI thread, reports the login result and
 * refreshes the row.
 */
package com.selnenix.cartunes.plugins;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;

public class LoginPreference extends DialogPreference {
	private String username = null;
	private String password = null;
	private TextView usernameView;
	private TextView passwordView;
	
	public LoginPreference(Context context) {
		this(context, null);
	}
	
	public LoginPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public LoginPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public CharSequence getTitle() {
		// The title is worked out from the live login state on each call, so it shows the right
		// text once notifyChanged triggers a redraw.
		return buildTitle(LastFmScrobbler.isLoggedIn(getContext()));
	}
	
	@Override
	public CharSequence getSummary() {
		return buildSummary(LastFmScrobbler.isLoggedIn(getContext()));
	}

	private CharSequence buildSummary(boolean loggedIn) {
		return getContext().getText(
				loggedIn ? R.string.scrobble_logout_settings_summary : R.string.scrobble_login_settings_summary);
	}

	private CharSequence buildTitle(boolean loggedIn) {
		return getContext().getText(loggedIn ? R.string.scrobble_logout_settings : R.string.scrobble_login_settings);
	}

	@Override
	protected void showDialog(Bundle state) {
		// if user is logged in we simply log out, otherwise show the login dialog
		if (LastFmScrobbler.isLoggedIn(getContext())) {
			// The logout branch of LoginTask never reads these fields, so clearing them drops the
			// last typed credentials from memory.
			username = null;
			password = null;
			// LoginTask(false) takes the logout path, and the task uses the outer fields rather
			// than the passed parameter.
			new LoginTask(false).execute(this);
		} else {
			super.showDialog(state);
		}
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.login_preference, null);
		usernameView = (TextView) view.findViewById(R.id.username_edit);
		passwordView = (TextView) view.findViewById(R.id.password_edit);
		// The username field is prefilled with the value persisted by the last confirmed login, or
		// "" if none was stored.
		usernameView.setText(getPersistedString(""));
		builder.setView(view);
		super.onPrepareDialogBuilder(builder);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// log in if the user click 'log in'
		if (positiveResult == true) {
			// The views are only set in onPrepareDialogBuilder, so a null check keeps the earlier
			// field values if the dialog was never built.
			if (usernameView != null) {
				username = usernameView.getText().toString();
				// Only the username is persisted; the password lives only in this object's field
				// for the coming task.
				persistString(username);
			}
			if (passwordView != null) {
				password = passwordView.getText().toString();
			}
			
			// do the log in
			new LoginTask(true).execute(this);
		}
	}
	
	private class LoginTask extends AsyncTask<LoginPreference, Void, Boolean> {
		private ProgressDialog progressDialog;
		private boolean connecting; // true if connecting, false if disconnecting

		public LoginTask(boolean connecting) {
			super();
			this.connecting = connecting;
		}

		@Override
		protected void onPreExecute() {
			String progressMessage =
					getContext().getString(connecting ? R.string.connecting_lastfm : R.string.delete_lastfm);
			// The dialog is indeterminate, with an empty title, and stays up until showResult
			// dismisses it.
			progressDialog = ProgressDialog.show(getContext(), "", progressMessage, true);
		}
		
		@Override
		protected Boolean doInBackground(LoginPreference... params) {
			// On logout this stays false, but showResult only reports a result when connecting, so
			// no failure message appears.
			boolean loginSuccessful = false;
			
			if (connecting) {
				// This reads username and password set in onDialogClosed before execute, on the
				// background thread.
				loginSuccessful = LastFmScrobbler.login(getContext(), username, password);
			} else {
				LastFmScrobbler.logout(getContext());
			}
			
			// add a minimum sleep time to guarantee the progress spinner
			// shows for at least a little time
			try { Thread.sleep(1000); } catch (InterruptedException ignore) { }
			
			return loginSuccessful;
		}


		@Override
		protected void onPostExecute(Boolean result) {
			showResult(result);
		}

		protected void showResult(Boolean success) {
			// progressDialog was created in onPreExecute, which runs before this on the UI thread.
			progressDialog.dismiss();
			if (connecting) {
				CarTunesApp
						.showMessage(getContext(), success ? R.string.lastfm_login_success : R.string.lastfm_login_failed);
			}
			// The list reads the title and summary again only when told
			notifyChanged();
		}
		
	}
}
