/*
 * Sits beside a RecyclerView as a horizontal row of two children: a bubble that stays invisible
 * until a drag, then an 8 by 48 dp handle. Two paths move them. While the list scrolls by itself,
 * the scroll listener added in setRecyclerView places both views in proportion to the scroll
 * offset. While the handle is dragged, touches place them at the finger and jump the list to the
 * matching adapter position. The handle's selected state marks a drag in progress, and
 * setRecyclerView must be called before the first drag.
 */
package com.selnenix.cartunes.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenix.cartunes.themes.ThemeManager;

/**
 * A drag handle beside a RecyclerView. Dragging it scrolls the list; while dragging, a bubble
 * shows the section title of the row at the handle, when a title provider is set.
 */
public class FastScroller extends LinearLayout {

    public interface SectionTitleProvider {
        String getSectionTitle(int position);
    }

    private final TextView mBubble;
    private final View mHandle;
    private RecyclerView mRecyclerView;
    private SectionTitleProvider mSectionTitleProvider;

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // The handle follows the list unless it is the one being dragged.
            if (!mHandle.isSelected()) {
                int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
                // Maps the scroll offset to a fraction of this view's height: with a range of 1000
                // px (scroll range minus visible extent) and an offset of 250, the handle centre
                // goes a quarter of the way down. A list that fits on screen has range 0, which
                // puts the handle at the top.
                float proportion = range > 0 ? recyclerView.computeVerticalScrollOffset() / (float) range : 0f;
                setPosition(proportion * getHeight());
            }
        }
    };

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
        // The accent is read once here, so a later theme change does not recolour an existing
        // scroller.
        int accent = ThemeManager.getInstance().getAccentColorValue();

        mBubble = new TextView(context);
        mBubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        mBubble.setGravity(Gravity.CENTER);
        mBubble.setBackgroundColor(accent);
        int padding = dp(12);
        mBubble.setPadding(padding, padding, padding, padding);
        mBubble.setVisibility(INVISIBLE);
        addView(mBubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mHandle = new View(context);
        mHandle.setBackgroundColor(accent);
        addView(mHandle, new LayoutParams(dp(8), dp(48)));
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        recyclerView.addOnScrollListener(mScrollListener);
    }

    /**
     * Null shows no bubble while dragging.
     */
    public void setSectionTitle(SectionTitleProvider provider) {
        mSectionTitleProvider = provider;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touches left of the handle (over the hidden bubble) go to the list below.
                if (event.getX() < mHandle.getX()) {
                    return false;
                }
                mHandle.setSelected(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                setPosition(event.getY());
                scrollToPosition(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHandle.setSelected(false);
                mBubble.setVisibility(INVISIBLE);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void scrollToPosition(float y) {
        int count = mRecyclerView.getAdapter().getItemCount();
        if (count == 0) {
            return;
        }
        // Maps the touch height to an adapter position and clamps it: with a height of 1000 px and
        // 50 items, y = 500 gives 25, y = 1000 or any point below the view gives 49, and any point
        // above it gives 0.
        int position = Math.max(0, Math.min(count - 1, (int) (y / getHeight() * count)));
        ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        if (mSectionTitleProvider != null) {
            mBubble.setText(mSectionTitleProvider.getSectionTitle(position));
            mBubble.setVisibility(VISIBLE);
        }
    }

    private void setPosition(float y) {
        // The handle is centred on y and the bubble's bottom edge sits at y; clamp keeps each
        // inside this view, so with a height of 1000 px a 48 px handle tops out at 952.
        mHandle.setY(clamp(y - mHandle.getHeight() / 2f, mHandle.getHeight()));
        mBubble.setY(clamp(y - mBubble.getHeight(), mBubble.getHeight()));
    }

    private float clamp(float top, int viewHeight) {
        return Math.max(0, Math.min(getHeight() - viewHeight, top));
    }
}
