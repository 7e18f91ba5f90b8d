/*
 * Holds process-wide helpers for the app. onCreate starts the Mint crash reporter, builds the
 * BillingManager, creates the ThemeManager singleton and initializes LastFmUtils, in that order.
 * Static helpers read and write int and string preferences in a private store named after the
 * package. They also keep a bounded in-memory debug log that notifies one weakly held listener,
 * and show themed toasts and alert dialogs. Other helpers apply the system bar and keep-screen-on
 * preferences to an activity's window, and open social profiles or a support email. getApplication
 * gives callers the single instance so they can reach getBillingManager.
 */
package com.selnenix.cartunes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.cartunes.billing.BillingManager;
import com.selnenix.cartunes.lastfm.LastFmUtils;
import com.selnenix.cartunes.themes.ThemeManager;
import com.splunk.mint.Mint;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class CarTunesApp extends Application {

    public static final int EQ_PRIORITY_HIGH = +100;
    public static final int EQ_PRIORITY_NORMAL = +50;
    public static final int EQ_PRIORITY_LOW = -200;

    public static final String TAG = "CarTunes";

    public static final int VIBRATE_TIME = 250;

    public static enum LogLevel {VERBOSE, WARN, INFO, DEBUG, ERROR}

    /**
     * Only one listener is held at a time, and only weakly, so a registered screen can still be
     * garbage collected; setLogListener replaces any earlier one.
     */
    private static WeakReference<LogListener> currentLogListener;

    public interface LogListener {
        public void onLogUpdated();
    }

    /**
     * ThemeManager.create runs here so that ThemeManager.getInstance returns an instance for the
     * toast and widget code; the crash reporter session starts before any of the other setup.
     */
    public void onCreate() {
        super.onCreate();

        startBugTracker(this);
        mBillingManager = new BillingManager(this);
        ThemeManager.create(this);

        //Initialize LastFM so we can send data.
        LastFmUtils.init(this);
    }

    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    /**
     * Set once in onCreate; before the Application has been created it is null.
     */
    private BillingManager mBillingManager;


    /**
     * This build always reports the equalizer as available, so callers can offer it without a
     * further check.
     */
    public static boolean isEqualizerAvailable() {
        return true;
    }

    /**
     * Reads from a preferences file named after the package, not from the default preferences used
     * by hideSystemUI, so keys stored here and keys in the default store are separate.
     */
    public static int getPref(Context context, String key, int defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        int value = prefs.getInt(key, defaultValue);
        return value;
    }

    /**
     * commit() writes to disk synchronously and blocks the calling thread until the write
     * finishes.
     */
    public static void setPref(Context context, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(key, value);
        ed.commit();
    }

    public static String getPref(Context context, String key, String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String value = prefs.getString(key, defaultValue);
        return value;
    }

    public static void setPref(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(key, value);
        ed.commit();
    }


    /**
     * Passing a new listener drops the previous one; a null listener is wrapped and is then never
     * called.
     */
    public static void setLogListener(LogListener newListener) {
        currentLogListener = new WeakReference<LogListener>(newListener);
    }

    public static void clearLogListener() {
        currentLogListener = null;
    }

    /**
     * Shared list of the most recent log lines, oldest first; log trims it from the front.
     */
    public static final LinkedList<String> DEBUG_LOG = new LinkedList<String>();

    public static void clearLogs() {
        DEBUG_LOG.clear();
        notifyLogListeners();
    }

    /**
     * Does nothing if no listener was set, if it was cleared, or if the referenced listener has
     * already been collected.
     */
    private static void notifyLogListeners() {

        if (currentLogListener != null) {

            LogListener listener = currentLogListener.get();
            if (listener != null) {

                listener.onLogUpdated();
            }
        }
    }

    public static void log(LogLevel level, String output) {
        log(level, output, (Throwable) null);
    }

    /**
     * Trimming runs before the add, so the list is cut back to 200 entries and may then grow to
     * 201. Only non-empty output is stored and announced to the listener, while the output of
     * every call, empty or not, is also left as a breadcrumb in Mint.
     */
    public static void log(LogLevel level, String output, Throwable t) {

        while (DEBUG_LOG.size() > 200) {
            DEBUG_LOG.removeFirst();
        }

        if (output != null && output.length() > 0) {
            DEBUG_LOG.add(output);
            notifyLogListeners();
        }

        Mint.leaveBreadcrumb(output);
    }

    /**
     * Formats with String.format before logging, so a malformed pattern or too few arguments
     * throws IllegalFormatException here; e.g. ("%d items", 3) logs "3 items".
     */
    public static void log(LogLevel level, String output, Object... args) {

        log(level, String.format(output, args), (Throwable) null);
    }

    public static void startBugTracker(Context context) {
        Mint.initAndStartSession(context, "YOUR_MINT_API_KEY");
    }

    public static void sendException(Exception e) {
        Mint.logException(e);
    }

    /**
     * Assumes the manifest declares this class as the Application; otherwise the cast throws
     * ClassCastException.
     */
    public static CarTunesApp getApplication(Context context) {
        return (CarTunesApp) context.getApplicationContext();
    }

    /**
     * Goes through the main-looper post in showBackgroundToast, so this instance form can be
     * called from a worker thread.
     */
    public void showToast(int resid) {
        showBackgroundToast(this, resid);
    }

    public static void showToast(Context context, int stringResId) {
        String message = context.getString(stringResId);
        showToast(context, message);
    }

    /**
     * Must run on a thread with a Looper, as Toast requires; showBackgroundToast provides the main
     * looper. The custom layout is tinted only when a ThemeManager exists, and each theme
     * attribute that resolves to null leaves the layout's own background or text color in place.
     */
    public static void showToast(Context context, String message) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);

        View customToastLayout = inflater.inflate(R.layout.custom_toast, null);
        TextView text = (TextView) customToastLayout.findViewById(R.id.textView);
        text.setText(message);

        ThemeManager themeManager = ThemeManager.getInstance();
        if (themeManager != null) {
            themeManager.setToastTintedBackground(customToastLayout);

            Integer drawableId = themeManager.getThemeResourceValue(R.attr.toastInnerBackground);
            Integer textColorId = themeManager.getThemeColorValue(R.attr.toastTextColor);

            if (drawableId != null) {
                text.setBackgroundResource(drawableId);
            }
            if (textColorId != null) {
                text.setTextColor(textColorId);
            }
        }


        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(customToastLayout);
        toast.show();
    }

    public static void showBackgroundToast(final Context context, final int msgid) {

        // Posting to the main looper defers building the toast until the main thread runs it; any
        // exception while building it goes to Mint instead of propagating to the caller.
        Handler toastHandler = new Handler(Looper.getMainLooper());
        toastHandler.post(new Runnable() {
            public void run() {
                try {
                    showToast(context, msgid);
                } catch (Exception e) {
                    CarTunesApp.sendException(e);
                }

            }
        });
    }

    public static void showMessage(final Activity activity, int titleResourceId, int msgResourceId) {

        String title = activity.getString(titleResourceId);
        String msg = activity.getString(msgResourceId);

        showMessage(activity, title, msg);
    }

    public static void showMessage(final Activity activity, String title, String message) {

        // create() is called before the title, message and button are set, so the OK listener can
        // capture the final dialog and dismiss it.
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();

            }
        });
        alertDialog.show();
    }

    /**
     * versionStr fills the placeholder in the required_android_version string.
     */
    public static void showMessageMinVersion(final Activity activity, final String versionStr, int minVersion) {

        String title = activity.getString(R.string.title);
        String msg = activity.getString(R.string.required_android_version, versionStr);

        showMessage(activity, title, msg);
    }

    /**
     * Maps the systemBarSettings preference to window flags. "immersive" on API 19+ hides the
     * status and navigation bars in sticky mode. Any other value except "normal", which covers the
     * default "dim" and also "immersive" below API 19, sets low-profile on API 14+. "normal"
     * restores visible bars, and a non-normal value below API 14 leaves the flags unchanged.
     */
    public static void hideSystemUI(Activity activity) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String systemBarSettings = preferences.getString("systemBarSettings", "dim");

        //If for some reason this isn't set, assume *not* immersive.
        if (systemBarSettings == null || systemBarSettings.isEmpty()) {
            systemBarSettings = "dim";
        }

        View decorView = activity.getWindow().getDecorView();


        if ("immersive".equals(systemBarSettings) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        } else if (!"normal".equals(systemBarSettings) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
            );
        } else if ("normal".equals(systemBarSettings)) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_VISIBLE
            );
        }

        //Leverage this function to set Keep Screen On options.
        boolean keepScreenOn = preferences.getBoolean("keepScreenOn", true);
        // Keep-screen-on defaults to true, and the flag is added or cleared on every call, so a
        // changed preference takes effect the next time this runs.
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    /**
     * Starts with the web profile link and switches to the app's own URI scheme only when that
     * package is installed and enabled; a missing package keeps the web link.
     */
    public static void openTwitter(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleSoft"));
        try {
            //Look for the Twitter app
            PackageInfo twitterInfo = context.getPackageManager().getPackageInfo("com.twitter.android", 0);
            if (twitterInfo.applicationInfo.enabled) {
                //If it's enabled, open the profile in the app instead.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=ExampleSoft"));
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        context.startActivity(intent);
    }

    /**
     * Same fallback as openTwitter: the web page is used unless the app package is installed and
     * enabled.
     */
    public static void openFacebook(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/ExampleSoftware"));
        try {
            //If Facebook app is installed and enabled, go ahead and link it up there.
            PackageInfo fbInfo = context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            if (fbInfo.applicationInfo.enabled) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/1000000000000000"));
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        context.startActivity(intent);

    }

    /**
     * ACTION_VIEW with a mailto URI lets the user's mail app open a draft, with the subject taken
     * from the query string.
     */
    public static void openSupportEmail(Context context) {

        Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW);

        Uri uri = Uri.parse("mailto:contact@support.example?" +
                "subject=Car Tunes Support");


        emailIntent.setData(uri);
        context.startActivity(emailIntent);
    }


}
