/*
 * Keeps the wheel and three track text views in step with the playback engine, reached through the
 * host's MediaPlayerConnection. onResume registers for connection changes. onServiceStateChanged
 * copies the play state, the shuffle and repeat modes and the track metadata into the views, and
 * asks AlbumArtLookupManager for art only when the track changes. The wheel calls back into the
 * public action methods. Those backed by the engine act on the PlayStateController or ShuffleMode,
 * refresh at once, and do nothing while the connection lacks a controller or engine. Album art
 * arrives through mAlbumArtListener, which hands the bitmap to the wheel.
 */
package com.selnenix.cartunes.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.activities.VoiceSearch;
import com.selnenix.cartunes.albumart.AlbumArtListener;
import com.selnenix.cartunes.albumart.AlbumArtLookupManager;
import com.selnenix.cartunes.controls.CustomControl;
import com.selnenix.cartunes.data.TrackInfo;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.engine.MediaPlayerEvent;
import com.selnenix.cartunes.engine.PlayStateController;

/**
 * The player: the CustomControl wheel and the current track. The wheel's buttons call the
 * do/toggle/cycle methods here; the wheel is kept in step with the engine while resumed.
 */
public class PlaybackControlFragment extends Fragment implements MediaPlayerConnection.ServiceControllerListener {

    CustomControl mControl;
    TextView mTrackName;
    TextView mArtistName;
    TextView mAlbumName;
    MediaPlayerConnection mServiceController;
    /**
     * Boxed so that null means nothing has been shown yet, which forces the first setPlaying call.
     */
    Boolean mIsPlaying;
    // Track whose album art was last asked for; art is looked up again only when it changes
    long mArtTrackId = Long.MIN_VALUE;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ServiceControllerHolder; the connection is fetched once, on
        // attach.
        mServiceController = ((MediaPlayerConnection.ServiceControllerHolder) context).getServiceController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playback_control, container, false);
        mControl = (CustomControl) view.findViewById(R.id.wheel);
        // The wheel keeps this fragment so that its buttons can call the action methods below.
        mControl.setPlaybackFragment(this);
        mTrackName = (TextView) view.findViewById(R.id.trackname);
        mArtistName = (TextView) view.findViewById(R.id.artistname);
        mAlbumName = (TextView) view.findViewById(R.id.albumname);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mServiceController.registerListener(this);
        // Fills the views at once instead of waiting for the next change.
        onServiceStateChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        mServiceController.removeListener(this);
        // Listening stops before the wheel saves its state, so no update arrives in between.
        mControl.saveState();
    }

    @Override
    public void onServiceStateChanged() {
        MediaPlaybackEngine engine = mServiceController.getEngine();
        if (engine == null) {
            // With no engine bound yet, the views keep whatever they show.
            return;
        }
        // setPlaying animates the album art, so it is called only on a change
        boolean isPlaying = engine.getPlayState().isPlaying();
        if (mIsPlaying == null || mIsPlaying != isPlaying) {
            mIsPlaying = isPlaying;
            mControl.setPlaying(isPlaying);
        }
        // The modes are written into the wheel's fields before refreshScreen, which runs on every
        // state change.
        mControl.shuffleMode = engine.getShuffleMode().getShuffleMode();
        mControl.repeatMode = engine.getShuffleMode().getRepeatMode();
        mControl.refreshScreen();

        TrackInfo track = engine.getNowPlaying().getTrackInfo();
        if (track == null) {
            // Nothing opened yet: welcome, as on the home widget
            mTrackName.setText(R.string.widget_welcome_text);
            mArtistName.setText(R.string.widget_welcome_text2);
            // Returning here leaves mArtTrackId unchanged, so the same track opened again later
            // does not ask for art a second time.
            mAlbumName.setText(null);
            return;
        }
        mTrackName.setText(track.getTrackName());
        mArtistName.setText(track.getArtistDisplayName());
        mAlbumName.setText(track.getAlbumDisplayName());
        // mArtTrackId starts at Long.MIN_VALUE, so the first track shown always asks for art.
        if (track.getTrackId() != mArtTrackId) {
            mArtTrackId = track.getTrackId();
            // The result comes back through mAlbumArtListener, which sets or clears the wheel's
            // album image.
            AlbumArtLookupManager.getInstance(getActivity()).findAlbumArt(MediaLibraryActivity.Type.Track,
                    track.getTrackId(), track.getArtistName(), track.getAlbumName(), mAlbumArtListener);
        }
    }

    private PlayStateController getController() {
        return mServiceController.getController();
    }

    // The wheel's actions. Each shows its result at once, not only on the engine's next broadcast.
    public void doNext() {
        if (getController() != null) {
            getController().next(true);
            onServiceStateChanged();
        }
    }

    public void doPrev() {
        if (getController() != null) {
            getController().prev();
            onServiceStateChanged();
        }
    }

    public void doPauseResume() {
        if (getController() != null) {
            getController().handleEvent(MediaPlayerEvent.TOGGLE_PAUSE);
            onServiceStateChanged();
        }
    }

    public void toggleInfinitePlaylist() {
        if (getController() != null) {
            getController().toggleInfinitePlaylist();
            onServiceStateChanged();
        }
    }

    /**
     * Shuffle and repeat change ShuffleMode on the engine directly rather than through the
     * controller, so these need only an engine.
     */
    public void toggleShuffle() {
        MediaPlaybackEngine engine = mServiceController.getEngine();
        if (engine != null) {
            engine.getShuffleMode().toggleShuffle();
            onServiceStateChanged();
        }
    }

    public void cycleRepeat() {
        MediaPlaybackEngine engine = mServiceController.getEngine();
        if (engine != null) {
            engine.getShuffleMode().cycleRepeat();
            onServiceStateChanged();
        }
    }

    public void doVoiceSearch() {
        // Voice search and the queue open other activities and need no connection.
        startActivity(new Intent(getActivity(), VoiceSearch.class));
    }

    public void doShowQueue() {
        startActivity(new Intent(getActivity(), MediaLibraryActivity.class));
    }

    AlbumArtListener mAlbumArtListener = new AlbumArtListener() {
        // Built lazily on first use and reused for every later lookup.
        NonViewAware mImageAware;

        @Override
        public Context getContext() {
            return getActivity();
        }

        @Override
        public ImageView getImageView() {
            // There is no view to load into: the bitmap comes back through onLoadingComplete and
            // is handed to the wheel.
            return null;
        }

        @Override
        public ImageAware getImageAware() {
            if (mImageAware == null) {
                // The art may fill the whole wheel, which is at most the screen's shorter side
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int size = Math.min(metrics.widthPixels, metrics.heightPixels);
                // For example, a 1080x1920 screen gives a 1080x1080 target, cropped to fill it.
                mImageAware = new NonViewAware(new ImageSize(size, size), ViewScaleType.CROP);
            }
            return mImageAware;
        }

        @Override
        public void showDefaultArt() {
            mControl.setAlbum(null);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            mControl.setAlbum(loadedImage);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // A failed load falls back to the default art, the same as when no art is found.
            showDefaultArt();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };
}
