/*
 * Shows the current track's title and artist on two single-line rows that end in an ellipsis when
 * too long, and refreshes them each time the connection reports a service state change to this
 * listener. setServiceController must be called before the listener is registered or removed.
 */
package com.selnenix.cartunes.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenix.cartunes.data.TrackInfo;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.engine.MediaPlayerConnection;

/**
 * The bar under each screen with the current track's title and artist. It follows the engine only
 * while registered with the screen's connection.
 */
public class NowPlayingView extends LinearLayout implements MediaPlayerConnection.ServiceControllerListener {

    TextView mTitleView;
    TextView mArtistView;
    MediaPlayerConnection mServiceController;

    public NowPlayingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Creation order sets the row order, so the title sits above the artist.
        mTitleView = createLine(context);
        mArtistView = createLine(context);
    }

    private TextView createLine(Context context) {
        TextView line = new TextView(context);
        line.setSingleLine();
        line.setEllipsize(TextUtils.TruncateAt.END);
        addView(line);
        return line;
    }

    public void setServiceController(MediaPlayerConnection serviceController) {
        mServiceController = serviceController;
    }

    public void registerServiceControllerListener() {
        mServiceController.registerListener(this);
        // Fills the rows at once rather than waiting for the next state change.
        onServiceStateChanged();
    }

    public void removeServiceControllerListener() {
        // After removal the rows keep the text they last showed.
        mServiceController.removeListener(this);
    }

    @Override
    public void onServiceStateChanged() {
        MediaPlaybackEngine engine = mServiceController.getEngine();
        // With no engine or no track info, both rows are cleared.
        TrackInfo track = (engine != null) ? engine.getNowPlaying().getTrackInfo() : null;
        mTitleView.setText(track != null ? track.getTrackName() : null);
        mArtistView.setText(track != null ? track.getArtistDisplayName() : null);
    }
}
