/*
 * Drives MediaLibraryActivity under Robolectric against the FakeMediaStore and the playback engine
 * that TestHost starts. It checks the artist and album tabs, the fast-scroller bubble, the album
 * popup-menu actions (play, add to queue, add to playlist, delete) and that the selected tab comes
 * back when the screen reopens. The helpers build on each other: tab selects a page, list finds
 * that page's RecyclerView, and rows binds every adapter position to read its two text lines.
 * albumMenu combines them to click an album card and walk the popup windows by item title. Every
 * action is followed by idle, and results are read back from the engine's queue and the content
 * resolver.
 */
package com.selnenix.cartunes.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnenix.cartunes.TestHost;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.fragments.AlbumListFragment;
import com.selnenix.cartunes.fragments.ArtistListFragment;
import com.selnenix.cartunes.stubs.FakeMediaStore;
import com.selnenix.cartunes.view.FastScroller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

/** The media library screen through the real service and engine on the media-store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryActivityTest {

    Application mApp;
    /**
     * Track ids of "Highway Songs" in track order, which is the queue expected after Play.
     */
    long[] mHighway;
    FakeMediaStore mStore;
    MediaPlaybackEngine mEngine;
    /**
     * Kept so a test can take the activity through pause, stop and destroy and then open a fresh
     * one.
     */
    ActivityController<MediaLibraryActivity> mController;
    MediaLibraryActivity mActivity;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The store is installed and the service started before the activity opens, so the
        // loaders' first queries find the tracks and the menu actions reach a live engine.
        mStore = TestHost.installMediaStore(mApp);
        mEngine = TestHost.startPlaybackService(mApp);
        mHighway = new long[] {FakeMediaStore.idOf("Open Road"), FakeMediaStore.idOf("Night Drive"),
                FakeMediaStore.idOf("Last Exit")};
        open();
    }

    private void open() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views and pages exist before any lookup.
        mController = Robolectric.buildActivity(MediaLibraryActivity.class).setup();
        mActivity = mController.get();
        idle();
    }

    /**
     * Twenty rounds give 400 ms of main-looper time. The real 5 ms sleep in each round gives
     * background threads about 100 ms of wall time to post their results.
     */
    private static void idle() {
        // Lets frames and the loaders' background queries come through.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // idle declares no checked exception, so an interruption is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    /** Taps a tab in the strip; a page loads its list once it is selected. */
    private void tab(int position) {
        ((ViewGroup) ((ViewGroup) mActivity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(position).performClick();
        // The page loads its list only after it is selected, so callers must not read rows until
        // this has run.
        idle();
    }

    private RecyclerView list(Class<? extends Fragment> type) {
        // The fragment at R.id.content holds the pages as child fragments. The first child of the
        // requested class supplies the list.
        Fragment paged = mActivity.getSupportFragmentManager().findFragmentById(R.id.content);
        for (Fragment f : paged.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (RecyclerView) f.getView().findViewById(R.id.recyclerview);
            }
        }
        // Reached when no child fragment of that class exists yet.
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Each row bound by the adapter as "line1|line2". */
    private static List<String> rows(RecyclerView list) {
        // Holders are created and bound outside the layout, so every position is read, including
        // rows that are scrolled out of view.
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // View type 0 is used for every position.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView.findViewById(R.id.textLine1)).getText() + "|"
                    + ((TextView) holder.itemView.findViewById(R.id.textLine2)).getText());
        }
        return rows;
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the album's card, then the titled entries of the popup menu and its submenus. */
    private void albumMenu(String album, String... titles) {
        tab(1);
        RecyclerView albums = list(AlbumListFragment.class);
        // Only rows whose second line is "Miles Ahead" can match, and indexOf gives -1 when no row
        // matches.
        int position = rows(albums).indexOf(album + "|Miles Ahead");
        // findViewHolderForAdapterPosition returns only holders that are laid out, so the row is
        // scrolled into view and idled first.
        albums.scrollToPosition(position);
        idle();
        albums.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        for (String title : titles) {
            // Each popup and submenu is added as its own window, so the last view in the window
            // manager is the most recently opened menu.
            List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(mActivity.getWindowManager())).getViews();
            ListView menu = find(windows.get(windows.size() - 1), ListView.class);
            int i = 0;
            // A submenu's list may start with a title row that is no item.
            while (!(menu.getAdapter().getItem(i) instanceof MenuItem
                    && title.contentEquals(((MenuItem) menu.getAdapter().getItem(i)).getTitle()))) {
                i++;
            }
            // Clicks by list position. The clicked view is null and the id is 0.
            menu.performItemClick(null, i, 0);
            // The next title is looked up only after the submenu this click opens has appeared.
            idle();
        }
    }

    private long[] queue() {
        return mEngine.getNowPlaying().getList().getQueue();
    }

    /**
     * For {1, 2} and {3} the result is {1, 2, 3}, the order of a queue after an append.
     */
    private static long[] concat(long[] a, long[] b) {
        long[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private long[] playlistMembers(long playlistId) {
        // Rows come back sorted by play order, so the array can be compared with a queue directly.
        Cursor c = mApp.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[] {MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        long[] ids = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            ids[i] = c.getLong(0);
        }
        c.close();
        return ids;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bothTabsListWhatTheStoreHoldsWithAlbumArt() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 30×20 PNG. Its width of 30 is what the album card's drawable must report.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        mStore.setAlbumArt(FakeMediaStore.albumIdOf("Highway Songs"), png.toByteArray());
        // Sets ignore row order. The second line is the artist's album count, two for Miles Ahead.
        assertEquals(new HashSet<>(Arrays.asList("Miles Ahead|2 albums", "Señor Café|1 album", "The Night Owls|1 album")),
                new HashSet<>(rows(list(ArtistListFragment.class))));
        tab(1);
        assertEquals(new HashSet<>(Arrays.asList("Highway Songs|Miles Ahead", "Coast to Coast|Miles Ahead",
                "Mañana Blues|Señor Café", "After Hours|The Night Owls")), new HashSet<>(rows(list(AlbumListFragment.class))));
        RecyclerView albums = list(AlbumListFragment.class);
        int highway = rows(albums).indexOf("Highway Songs|Miles Ahead");
        ImageView art = (ImageView) albums.findViewHolderForAdapterPosition(highway).itemView.findViewById(R.id.icon);
        assertEquals(30, art.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void draggingTheFastScrollerShowsTheSectionUnderIt() {
        tab(1);
        RecyclerView albums = list(AlbumListFragment.class);
        FastScroller scroller = (FastScroller) ((View) albums.getParent()).findViewById(R.id.fast_scroller);
        TextView bubble = (TextView) scroller.getChildAt(0);
        List<String> rows = rows(albums);
        // Pressing one pixel above the bottom edge should select the last row's section, which is
        // the first character of its album title.
        drag(scroller, MotionEvent.ACTION_DOWN, scroller.getHeight() - 1);
        assertEquals(rows.get(rows.size() - 1).substring(0, 1), bubble.getText().toString());
        drag(scroller, MotionEvent.ACTION_MOVE, 0);
        assertEquals(rows.get(0).substring(0, 1), bubble.getText().toString());
        drag(scroller, MotionEvent.ACTION_UP, 0);
        // Releasing the scroller hides the bubble but keeps its layout space, so it is INVISIBLE
        // rather than GONE.
        assertEquals(View.INVISIBLE, bubble.getVisibility());
    }

    private static void drag(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // The touch lands at the scroller's right edge. Down time and event time are equal, and
        // the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() - 1, y, 0));
        idle();
    }

    @Test
    public void playQueuesTheAlbumInTrackOrderAndAddToQueueAppends() {
        albumMenu("Highway Songs", "Play");
        assertArrayEquals(mHighway, queue());
        // Play replaces the queue and starts it at position 0 on the album's first track.
        assertEquals(0, mEngine.getNowPlaying().getList().getQueuePosition());
        assertEquals(mHighway[0], mEngine.getNowPlaying().getTrackInfo().getTrackId());
        assertTrue(mEngine.getPlayState().isPlaying());

        albumMenu("Coast to Coast", "Add to queue");
        long[] coast = {FakeMediaStore.idOf("Coastline"), FakeMediaStore.idOf("Harbor Lights")};
        // Add to queue appends the album's two tracks and leaves the current track playing.
        assertArrayEquals(concat(mHighway, coast), queue());
        assertEquals(mHighway[0], mEngine.getNowPlaying().getTrackInfo().getTrackId());
    }

    @Test
    public void addToPlaylistFillsAnExistingAndANewlyNamedPlaylist() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Commute");
        // The playlist is inserted through the resolver before the menu opens, so it is listed in
        // the submenu.
        Uri commute = mApp.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        albumMenu("Highway Songs", "Add to playlist", "Commute");
        assertArrayEquals(mHighway, playlistMembers(ContentUris.parseId(commute)));

        // This menu entry opens a naming dialog instead of adding the tracks directly.
        albumMenu("Highway Songs", "Add to playlist", mApp.getString(R.string.new_playlist));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = find(dialog.getWindow().getDecorView(), EditText.class);
        name.setText("Road Trip");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Cursor c = mApp.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null,
                MediaStore.Audio.Playlists._ID);
        // Exactly two playlists exist, Commute and the newly created one. Because they are sorted
        // by _ID, the new playlist is the last row.
        assertEquals(2, c.getCount());
        c.moveToLast();
        assertEquals("Road Trip", c.getString(1));
        assertArrayEquals(mHighway, playlistMembers(c.getLong(0)));
        c.close();
    }

    @Test
    public void deleteRemovesTheAlbumFromStoreAndQueue() {
        long[] coast = {FakeMediaStore.idOf("Coastline"), FakeMediaStore.idOf("Harbor Lights")};
        // The queue holds both albums, so the delete must drop only Coast to Coast's two tracks
        // from it.
        mEngine.getController().openAndPlay(concat(mHighway, coast), 0);
        idle();

        albumMenu("Coast to Coast", "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertArrayEquals(mHighway, queue());
        Cursor c = mApp.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.ALBUM + "=?", new String[] {"Coast to Coast"}, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void theLastTabComesBackWhenTheScreenOpensAgain() {
        tab(1);
        assertEquals(1, ((ViewPager) mActivity.findViewById(R.id.pager)).getCurrentItem());
        // The activity is destroyed without handing saved state on, so open() builds one with no
        // saved state and the selected tab must be kept elsewhere to come back.
        mController.pause().stop().destroy();

        open();
        assertEquals(1, ((ViewPager) mActivity.findViewById(R.id.pager)).getCurrentItem());
    }
}
