/*
 * Displays the entries of CarTunesApp.DEBUG_LOG in a text view and lets the user clear them or
 * share them through a send intent. While started, the activity is the app's log listener, so
 * updates rebuild the text, and onStop unregisters it. The sent body is whatever refresh last
 * built.
 */
package com.selnenix.cartunes.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;

public class DebugActivity extends AppCompatActivity implements CarTunesApp.LogListener {

    TextView mTextView;
    /**
     * Reused buffer holding the text last shown, so it can lag the live log when an update arrives
     * off the UI thread.
     */
    StringBuilder mCurrentLog = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug);

        mTextView = (TextView) findViewById(R.id.textLogView);
        Button clearButton = (Button) findViewById(R.id.clear_button);
        Button emailButton = (Button) findViewById(R.id.email_button);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No refresh here; the view changes only when onLogUpdated or the next onStart
                // calls refresh.
                CarTunesApp.clearLogs();
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        CarTunesApp.setLogListener(this);
        // Refreshing after registering picks up entries logged while stopped.
        refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        CarTunesApp.clearLogListener();
    }

    @Override
    public void onLogUpdated() {
        // Only touch the view when called on the UI thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refresh();
        }
    }

    private void refresh() {
        // Reset rather than reallocated; entries A and B give "A\n\nB\n\n".
        mCurrentLog.setLength(0);
        for (String log : CarTunesApp.DEBUG_LOG) {
            mCurrentLog.append(log + "\n\n");
        }
        mTextView.setText(mCurrentLog);
    }

    private void sendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Car Tunes Log");
        emailIntent.putExtra(Intent.EXTRA_TEXT, mCurrentLog.toString());
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }
}
