package com.selnenix.cartunes.voice;

/**
 * One row of the normalized name database: a media store name, its StringUtils.normalize form and
 * which column it came from.
 */
public class DatabaseRowNormalized {

	public enum Type { ARTIST, ALBUM, TITLE }

	private String mName;
	private String mNormalized;
	private Type mType;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getNormalized() {
		return mNormalized;
	}

	public void setNormalized(String normalized) {
		mNormalized = normalized;
	}

	public Type getType() {
		return mType;
	}

	public void setType(Type type) {
		mType = type;
	}
}
