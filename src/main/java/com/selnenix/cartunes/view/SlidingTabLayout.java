/*
 * Lays out one TextView tab per pager page inside an inner TabStrip, which draws a coloured bar
 * under the selected tab. InternalPageChangeListener is the one path from the pager: on each
 * scroll or selection it stores the position and offset in the strip, which onDraw reads to slide
 * the bar toward the next tab. It also scrolls this view to keep that tab in sight, then passes
 * the event on to the listener from setOnPageChangeListener. At least one indicator colour must be
 * set before the strip draws a tab.
 */
package com.selnenix.cartunes.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs for a ViewPager. Tapping a tab selects its page; an indicator under the tabs
 * follows the pager as it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mPageChangeListener;
    private boolean mDistributeEvenly;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets evenly distributed tabs fill the width.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * The indicator colours, used in turn by tab position.
     */
    public void setSelectedIndicatorColors(int... colors) {
        // onDraw picks a colour by position modulo the array length, so with three colours
        // position 4 uses the second one; the array must not be empty.
        mTabStrip.mColors = colors;
        mTabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        // Read only while setViewPager builds tabs, so it must be set before that call to take
        // effect.
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * The pager's page changes are passed on to this listener.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Read on every pager event, so it may be set before or after setViewPager.
        mPageChangeListener = listener;
    }

    /**
     * Builds one tab per page from the pager's adapter. Call again after the adapter changes.
     */
    @SuppressWarnings("deprecation")
    public void setViewPager(ViewPager viewPager) {
        // Clearing first keeps a second call from stacking a new set of tabs on top of the old
        // ones.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        // Set rather than added, so binding the same pager again does not add a second listener.
        viewPager.setOnPageChangeListener(new InternalPageChangeListener());

        final PagerAdapter adapter = viewPager.getAdapter();
        final int padding = (int) dp(16);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Evenly distributed tabs get zero width and weight 1, so each takes an equal share of
            // the strip's width.
            mTabStrip.addView(tab, mDistributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // Marks the current page's tab selected and places the bar under it before any pager event
        // arrives.
        mTabStrip.onPageChanged(viewPager.getCurrentItem(), 0);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Scrolls so the tab, shifted by the offset times its own width, starts 24 dp from the left
     * edge: a tab at 300 px that is 200 px wide, at offset 0.5 on a 3x screen, scrolls to 300 +
     * 100 - 72 = 328.
     */
    private void scrollToTab(int position, float offset) {
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            // Keeps the selected tab a little in from the left edge.
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - (int) dp(24), 0);
        }
    }

    private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * The last scroll state the pager reported; it starts at 0, which is SCROLL_STATE_IDLE.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page on the left, and positionOffset is how far, from 0 to 1, the
            // pager has moved toward the next page.
            mTabStrip.onPageChanged(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A tap selects without scrolling, so the indicator is moved here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onPageChanged(position, 0);
                scrollToTab(position, 0);
            }
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageSelected(position);
            }
        }
    }

    private class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private final int mIndicatorHeight = (int) dp(3);
        int[] mColors;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw when it has no background, so drawing is turned back on
            // for the bar.
            setWillNotDraw(false);
        }

        void onPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            for (int i = 0; i < getChildCount(); i++) {
                // The selected state lets a tab's text colour or background follow the current
                // page.
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View selected = getChildAt(mSelectedPosition);
            if (selected == null) {
                return;
            }
            int left = selected.getLeft();
            int right = selected.getRight();
            View next = getChildAt(mSelectedPosition + 1);
            // Blends the edges by the offset: a selected tab from 0 to 100 px and a next tab from
            // 100 to 260 px at offset 0.25 give a bar from 25 to 140 px.
            if (mSelectionOffset > 0f && next != null) {
                // Slides the indicator toward the next tab as the pager scrolls.
                left = (int) (mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right);
            }
            mPaint.setColor(mColors[mSelectedPosition % mColors.length]);
            canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mPaint);
        }
    }
}
