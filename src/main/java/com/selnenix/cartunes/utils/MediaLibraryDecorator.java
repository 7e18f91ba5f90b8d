package com.selnenix.cartunes.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing around library and store items: half on each side, so neighbours are a full spacing
 * apart.
 */
public class MediaLibraryDecorator extends RecyclerView.ItemDecoration {

	private final int mHalfSpacing;

	public MediaLibraryDecorator(int spacing) {
		mHalfSpacing = spacing / 2;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(mHalfSpacing, mHalfSpacing, mHalfSpacing, mHalfSpacing);
	}
}
