/*
 * Opens SettingsActivity under Robolectric and checks what it writes to the default
 * SharedPreferences. It checks the default of each setting, that every transition choice names a
 * MediaPlayerManager.TransitionType constant, and that the system-bar and keep-screen-on choices
 * take effect through CarTunesApp.hideSystemUI. It also checks the Last.fm login and logout round
 * trip against a LastFmApiServer. setUp builds the activity and idles before it fetches the
 * PreferenceFragment and the preferences, so tests read values the fragment has already stored.
 */
package com.selnenix.cartunes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.MediaPlayerManager;
import com.selnenix.cartunes.stubs.LastFmApiServer;

import de.umass.lastfm.Caller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen stores what the rest of the app reads, under the keys it reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    SettingsActivity mActivity;
    PreferenceFragment mFragment;
    SharedPreferences mPrefs;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // The settings page is a framework PreferenceFragment, so it is found through the
        // framework fragment manager.
        mFragment = (PreferenceFragment) mActivity.getFragmentManager().findFragmentById(R.id.content);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    private static void idle() {
        // Runs only the main-looper tasks already due and does not move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storesTheValuesTheReadersExpect() {
        // Opening the screen stores each default; they must be the readers' own defaults
        assertTrue(mPrefs.getBoolean("downloadAlbumArt", false));
        // Each read's fallback is the opposite of the expected value, so an assertion passes only
        // if a value has actually been stored.
        assertTrue(mPrefs.getBoolean("useCustomNotification", false));
        assertFalse(mPrefs.getBoolean("bluetoothButtonUp", true));
        assertTrue(mPrefs.getBoolean("keepScreenOn", false));
        // A null fallback fails these string checks unless a value was written.
        assertEquals("Normal", mPrefs.getString("transition_type", null));
        assertEquals("dim", mPrefs.getString("systemBarSettings", null));

        // MediaPlayerManager falls back to Normal on a name it does not know
        ListPreference transition = (ListPreference) mFragment.findPreference("transition_type");
        for (CharSequence value : transition.getEntryValues()) {
            // valueOf throws IllegalArgumentException for a name with no matching constant, so
            // this loop fails the test on any entry value the engine cannot read.
            MediaPlayerManager.TransitionType.valueOf(value.toString());
        }

        ((ListPreference) mFragment.findPreference("systemBarSettings")).setValue("immersive");
        ((CheckBoxPreference) mFragment.findPreference("keepScreenOn")).setChecked(false);
        // setValue and setChecked persist to the preferences, and hideSystemUI reads them and
        // applies them to this activity's window.
        CarTunesApp.hideSystemUI(mActivity);
        View decor = mActivity.getWindow().getDecorView();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        // Masking leaves 0 only when keep-screen-on is cleared, which follows from unchecking the
        // box.
        assertEquals(0, mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // LoginTask works off the main thread and holds its progress dialog about a second
    private void waitForLoginTask() throws InterruptedException {
        // The latest dialog is taken as the task's progress dialog. Up to 200 polls of 50 ms
        // (about 10 s) idle the main looper, so the task's result is delivered and the dialog
        // dismissed.
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(progress.isShowing());
    }

    @Test
    public void lastFmLoginStoresTheSessionKeyAndLogoutClearsIt() throws Exception {
        // One account is registered, and the URL that start returns becomes the Last.fm client's
        // API root, so login calls reach this server.
        LastFmApiServer server = new LastFmApiServer();
        server.addUser("driver", "secret");
        Caller.getInstance().setApiRootUrl(server.start());
        try {
            Preference login = mFragment.findPreference("scrobbleUsername");
            assertEquals(mActivity.getText(R.string.scrobble_login_settings), login.getTitle());

            // Preference.onClick is protected, so reflection invokes it the way a tap on the
            // preference would.
            ReflectionHelpers.callInstanceMethod(login, "onClick");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((TextView) dialog.findViewById(R.id.username_edit)).setText("driver");
            ((TextView) dialog.findViewById(R.id.password_edit)).setText("secret");
            // The positive button starts the login task, which shows the progress dialog that
            // waitForLoginTask waits on.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            waitForLoginTask();

            // With an empty-string fallback, only a stored non-empty key passes.
            assertTrue(mPrefs.getString("lastFmSessionKey", "").length() > 0);
            assertTrue(mPrefs.getBoolean("scrobbleEnabled", false));
            assertEquals("driver", mPrefs.getString("scrobbleUsername", null));
            assertEquals(mActivity.getText(R.string.scrobble_logout_settings), login.getTitle());
            // The toast uses a custom view, so its text is read from R.id.textView and not from
            // the toast itself.
            TextView toastText = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView);
            assertEquals(mActivity.getString(R.string.lastfm_login_success), toastText.getText().toString());

            // With a session stored, a click logs out at once
            ReflectionHelpers.callInstanceMethod(login, "onClick");
            idle();
            waitForLoginTask();
            // With a null fallback, assertNull shows the key was removed rather than overwritten.
            assertNull(mPrefs.getString("lastFmSessionKey", null));
            assertFalse(mPrefs.getBoolean("scrobbleEnabled", true));
            assertEquals(mActivity.getText(R.string.scrobble_login_settings), login.getTitle());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }
}
