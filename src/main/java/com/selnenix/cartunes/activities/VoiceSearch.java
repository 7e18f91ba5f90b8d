package com.selnenix.cartunes.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.RecognizerIntent;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.engine.PlayState.PauseType;
import com.selnenix.cartunes.voice.SearchUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Opened by the wheel's voice button and the widget. Pauses playback, asks the platform's speech
 * recognizer, and plays (or sets the equalizer preset) what was heard.
 */
public class VoiceSearch extends Activity {

    private static final int VOICE_RECOGNITION_REQUEST = 1;

    MediaPlayerConnection mServiceController;
    Handler mHandler = new Handler();
    /**
     * Has a Looper because a matched equalizer preset shows its toast from the search thread.
     */
    HandlerThread mSearchThread;
    /**
     * The connection's listener also hears every later state change; the recognizer is asked once.
     */
    boolean mRecognizerStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created screen is still waiting for the recognizer's answer.
        mRecognizerStarted = (savedInstanceState != null);
        mServiceController = new MediaPlayerConnection(this, new MediaPlayerConnection.ServiceControllerListener() {
            @Override
            public void onServiceStateChanged() {
                if (!mRecognizerStarted && mServiceController.getController() != null) {
                    mRecognizerStarted = true;
                    startRecognizer();
                }
            }
        });
        // Bound for the screen's whole life, not only while visible: the recognizer's screen may stop
        // this one, and the search needs the engine as soon as the results arrive.
        mServiceController.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mServiceController.onStop();
        if (mSearchThread != null)
            mSearchThread.quitSafely();
    }

    private void startRecognizer() {
        mServiceController.getController().pause(PauseType.VoiceSearch);

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        try {
            startActivityForResult(intent, VOICE_RECOGNITION_REQUEST);
        } catch (ActivityNotFoundException e) {
            CarTunesApp.sendException(e);
            resumeAndFinish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final ArrayList<String> matches = (resultCode == RESULT_OK && data != null)
                ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
        if (matches == null || matches.isEmpty()) {
            resumeAndFinish();
            return;
        }

        final String keyword = stripKeyword(matches);
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "VoiceSearch: keyword=%s, matches=%s", keyword, matches);

        mSearchThread = new HandlerThread("VoiceSearch");
        mSearchThread.start();
        new Handler(mSearchThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                SearchUtils searchUtils = new SearchUtils(getApplicationContext(), mServiceController);
                final boolean playing = searchUtils.executeSearchAlgorithm(VoiceSearch.this, mHandler, matches, keyword);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!playing) {
                            SearchUtils.showNoResultsMessage(getApplicationContext());
                            resumeAndFinish();
                        } else {
                            finish();
                        }
                    }
                });
            }
        });
    }

    private void resumeAndFinish() {
        mServiceController.doVoicePauseResume();
        finish();
    }

    /**
     * Lower-cases the results (the recently added and equalizer matches compare them as given) and
     * strips the keyword the top result starts with from every result that has it.
     * @return that keyword, whose first digit is the media type, or null for any type
     */
    static String stripKeyword(ArrayList<String> matches) {
        for (int i = 0; i < matches.size(); i++)
            matches.set(i, matches.get(i).toLowerCase(Locale.getDefault()).trim());

        for (String keyword : SearchUtils.keywords) {
            String prefix = keyword.substring(1) + " ";
            if (matches.get(0).startsWith(prefix)) {
                for (int i = 0; i < matches.size(); i++) {
                    if (matches.get(i).startsWith(prefix))
                        matches.set(i, matches.get(i).substring(prefix.length()).trim());
                }
                // executeSearchAlgorithm tries every type only for a null keyword.
                return keyword.startsWith(SearchUtils.SEARCH_ANY) ? null : keyword;
            }
        }
        return null;
    }
}
