/*
 * Holds one track's names, IDs, numbering, durations and podcast bookmark, with display names for
 * artist and album kept beside the raw names. Callers pass Resources to setArtist and setAlbum so
 * that an empty raw name is shown as a localized unknown label; without Resources the raw name is
 * copied. Numeric fields start at -1, and year at 0, until set.
 */
package com.selnenix.cartunes.data;

import android.content.res.Resources;

import com.selnenix.cartunes.R;

/** Stores track info (generally from the database). Set the data with the setXXX() methods and read it with the getXXX() methods. */
public class TrackInfo {

    String artistName;
    String albumName;
    String trackName;
    String path;
    String artistDisplayName;
    String albumDislayName;
    long databaseDuration = -1;
    long playerDuration = -1;
    int bookmark;
    long artistid = -1;
    long albumid = -1;
    long trackid = -1;
    int trackNum = -1;
    int discNum = -1;
    int year = 0;
    boolean isPodcast;


	public void setAlbum(Resources r, String albumName, long albumid, long artistid) {
		// The raw name must be stored before isUnknownAlbum runs, since that check reads this
		// field.
		this.albumName = albumName;
		this.albumid = albumid;
		this.artistid = artistid;
		if (r != null && isUnknownAlbum()) {
			this.albumDislayName = r.getString(R.string.unknown_album_name);
		} else {
			this.albumDislayName = albumName;
		}
	}

	public void setArtist(Resources r, String artistName) {
    		this.artistName = artistName;
		if (r != null && isUnknownArtist()) {
			this.artistDisplayName = r.getString(R.string.unknown_artist_name);
		} else {
			this.artistDisplayName = artistName;
		}
	}

	public void setTrack(String trackName) {
    		this.trackName = trackName;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setTrackId(long id) {
		trackid = id;
	}

	public void setTrackNum(int trackNum) {
		this.trackNum = trackNum;
	}

	public void setDiscNum(int discNum) {
		this.discNum = discNum;
	}

	public void setYear(int year) {
		this.year = year;
	}

    public void setDatabaseDuration(long databaseDuration) {
		this.databaseDuration = databaseDuration;
	}

	public void setPlayerDuration(long playerDuration) {
		this.playerDuration = playerDuration;
	}

	public void setPodcast(boolean isPodcast) {
		this.isPodcast = isPodcast;
	}

	public void setBookmark(int bookmark) {
		this.bookmark = bookmark;
	}

	public boolean isUnknownArtist() {
		// Only an empty name counts as unknown. A null name does not, and setArtist then copies
		// null as the display name.
		return "".equals(artistName);
	}

	public boolean isUnknownAlbum() {
		return "".equals(albumName);
	}

	public String getArtistDisplayName() {
		return artistDisplayName;
	}

	public String getAlbumDisplayName() {
		return albumDislayName;
	}

	public String getArtistPlusAlbumName() {
		// Tests the raw album name, so an unknown album prints just the artist: artist "Ann" with
		// album "" gives "Ann" rather than "Ann - " plus the unknown label.
		if (albumName == null || albumName.isEmpty()) {
			return artistDisplayName;
		} else {
			return artistDisplayName + " - " + albumDislayName;
		}
	}

	public String getArtistName() {
		return artistName;
	}

	public String getAlbumName() {
		return albumName;
	}

	public String getTrackName() {
		return trackName;
	}

	public int getTrackNum() {
		return trackNum;
	}

	public int getDiscNum() {
		return discNum;
	}

	public int getYear() {
		return year;
	}

	public String getPath() {
		return path;
	}

	public long getArtistId() {
		return artistid;
	}

	public long getAlbumId() {
		return albumid;
	}

	public long getTrackId() {
		return trackid;
	}


	public boolean isPodcast() {
		return isPodcast;
	}

	public int getBookmark() {
		return bookmark;
	}

    public long getDuration() {
		// Example: playerDuration -1 and databaseDuration 215000 return 215000; once the player
		// reports 214990, that value wins.
		return (playerDuration > 0) ? playerDuration : databaseDuration;
	}
}
