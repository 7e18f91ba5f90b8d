/*
 * A square, circular playback wheel view that places eight icons at 45-degree steps around its
 * centre. Touches go to a GestureTracker. checkClick, checkDrag and performLongClick turn the
 * tracker's distance and angle into a button index, and they call a PlaybackControlFragment action
 * only when performAction is true. AlbumArtAnimator draws the album art both beneath and above the
 * wheel, and it collapses or expands the art as full-screen mode, playback and touches change. The
 * full-screen flag is stored in the default SharedPreferences under "fullScreenMode". Icon bounds
 * are first set in onSizeChanged, so mButtons holds nulls until layout has run.
 */
package com.selnenix.cartunes.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.ShuffleMode;
import com.selnenix.cartunes.fragments.PlaybackControlFragment;
import com.selnenix.cartunes.themes.ColorFilterGenerator;
import com.selnenix.cartunes.themes.IconSet;
import com.selnenix.cartunes.themes.ThemeManager;
import com.selnenix.cartunes.themes.WidgetType;

public class CustomControl extends ImageView {

	// Constants
	private static final int DEFAULT_CONTROL_SIZE = 435;	// Reference control size used to scale the button icons 
	/**
	 * Scaled by the display's scaledDensity. For example, a density of 2.0 gives 18 px.
	 */
	private static final int BASE_FONT_SIZE = 9;

	// Miscellaneous Variables
	PlaybackControlFragment mPlaybackFragment = null;
	Context mContext;
	Paint mPaint = null;
	private long lastResumeTime;

	//Colors
	Paint mTintNormal = null;
	Paint mTintDisabled = null;
	Paint mTintPressed = null;
	Paint mTintVoice = null;
	Paint mTintWheel = null;

	// Bitmaps
	Drawable mControlImage;
	/**
	 * The index matches the angle, counting counter-clockwise from the right in 45-degree steps:
	 * next, infinite, play/pause, repeat, previous, shuffle, voice, playlist.
	 */
	BitmapDrawable[] mButtons = new BitmapDrawable[8];
	AlbumArtAnimator mAlbumArtAnimator;

	// Bitmap Variables
	int centerX = 0;
	int centerY = 0;
	/**
	 * -1 means no button. Otherwise it is the index that onDraw paints with the pressed tint.
	 */
	int mActiveButton = -1;
	int mIconSize;

	// Control Geometry (from Theme)
	float innerRadius;
	float buttonRadius;
	float outerRadius;
	int mFontSize;

	// Repeat, Shuffle, Play Mode
	public int repeatMode = 0;
	public int shuffleMode = 0;	
	private boolean isPlaying = false;
	public boolean isWelcome = false;	
	boolean mIsFullScreenMode = false;

	// Gestures
	GestureTracker mGestureTracker = new GestureTracker(this);		// GestureTracker takes care of touch events and update the screen as needed

	// Constructor based methods
	public CustomControl(Context context) {
		this(context, null);
	}

	public CustomControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(mGestureTracker); 	// assign GestureTracker to handle onTouch events
		mContext = context;

		// The background drawable must be non-null, because the tint and setBounds dereference it.
		mControlImage = getBackground();
		mAlbumArtAnimator = new AlbumArtAnimator(context, this);

		// Basic Paints
		mPaint  = new Paint();
		mPaint.setColor(Color.YELLOW);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(5);
		mPaint.setShadowLayer(9, 0, 0, Color.YELLOW);

		// Colors and Icons from themes
		ThemeManager themeManager = ThemeManager.getInstance();
		// Without a ThemeManager, the radii and icon size stay 0 and every tint paint stays null,
		// so icons draw untinted.
		if (themeManager != null) {
			mIconSize = themeManager.getThemeIntValue(R.attr.playerWheelIconSize);
			innerRadius = themeManager.getThemeIntValue(R.attr.playerWheelInnerRadius) * 0.01f;
			buttonRadius = themeManager.getThemeIntValue(R.attr.playerWheelButtonRadius) * 0.01f;
			outerRadius = themeManager.getThemeIntValue(R.attr.playerWheelOuterRadius) * 0.01f;

			// Each tint paint is created only when the theme supplies that colour. A null paint
			// makes drawBitmap draw the icon unchanged.
			Integer tintNormalColor = themeManager.getThemeColorValue(R.attr.playerIconNormal);
			if (tintNormalColor != null) {
				mTintNormal = new Paint(Paint.FILTER_BITMAP_FLAG);
				mTintNormal.setColorFilter(ColorFilterGenerator.adjustColor(tintNormalColor));
			}

			Integer tintDisabledColor = themeManager.getThemeColorValue(R.attr.playerIconDisabled);
			if (tintDisabledColor != null) {
				mTintDisabled = new Paint(Paint.FILTER_BITMAP_FLAG);
				mTintDisabled.setColorFilter(ColorFilterGenerator.adjustColor(tintDisabledColor));
			}

			Integer tintPressedColor = themeManager.getThemeColorValue(R.attr.playerIconPressed);
			if (tintPressedColor != null) {
				mTintPressed = new Paint(Paint.FILTER_BITMAP_FLAG);
				mTintPressed.setColorFilter(ColorFilterGenerator.adjustColor(tintPressedColor));
			}

			Integer voiceIconColor = themeManager.getThemeColorValue(R.attr.playerVoiceIcon);
			if (voiceIconColor != null) {
				mTintVoice = new Paint(Paint.FILTER_BITMAP_FLAG);
				mTintVoice.setColorFilter(ColorFilterGenerator.adjustColor(voiceIconColor));
			}

			Integer tintWheelColor = themeManager.getThemeColorValue(R.attr.playerWheelTint);
			if (tintWheelColor != null) {
				// MULTIPLY darkens the wheel background toward the tint colour.
				mControlImage.setColorFilter(new PorterDuffColorFilter(tintWheelColor, PorterDuff.Mode.MULTIPLY));
			}
		}

		// Font Size
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		mFontSize = (int)(BASE_FONT_SIZE * metrics.scaledDensity);

		// Restore the saved full screen mode
		loadState();
	}

	/**
	 * isPlaying is still false during construction, so the initial call only reads the flag and
	 * starts no animation.
	 */
	public void loadState() {
		SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(mContext);
		mIsFullScreenMode = preferences.getBoolean("fullScreenMode", false);	

		if (isPlaying) {
			mAlbumArtAnimator.animateAlbumScreen(mIsFullScreenMode, "load initial state");
		}
	}

	public void saveState() {
		SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor preferencesEditor = preferences.edit();

		preferencesEditor.putBoolean("fullScreenMode", mIsFullScreenMode);
		// commit writes synchronously and returns once the value is stored.
		preferencesEditor.commit();	
	}

	//////////////////////////////////////////////////////////////
	//                 Basic Control Methods
	//////////////////////////////////////////////////////////////
	public void setPlaybackFragment(PlaybackControlFragment playbackFragment) {
		mPlaybackFragment = playbackFragment;
	}

	/**
	 * Stopping always collapses the art. Starting expands it after 400 ms, but only in full-screen
	 * mode. isPlaying changes after the animation call.
	 */
	public void setPlaying(boolean newPlayingStatus) {
		if (!newPlayingStatus) {
			mAlbumArtAnimator.animateAlbumScreen(false, "done playing");
		} else if (newPlayingStatus && mIsFullScreenMode) {
			mAlbumArtAnimator.animateAlbumScreen(true, 400, "starting to play");
		}

		this.isPlaying = newPlayingStatus;
		refreshScreen();
	}

	public void resetResumeTime() {
		this.lastResumeTime = System.currentTimeMillis();
	}

	public long getLastResumeTime() {
		return lastResumeTime;
	}

	public void refreshScreen() {
		invalidate();
	}

	public void setAlbum(Bitmap newAlbumBitmap) {
		if (newAlbumBitmap != null) {
			// A null bitmap clears the album art instead of wrapping it.
			BitmapDrawable newAlbum = new BitmapDrawable(getResources(), newAlbumBitmap);
			newAlbum.setDither(true);
			mAlbumArtAnimator.setAlbum(newAlbum);
		} else {
			mAlbumArtAnimator.setAlbum(null);
		}
		refreshScreen();
	}

	//////////////////////////////////////////////////////////////
	//                     Layout and Sizing
	//////////////////////////////////////////////////////////////
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view is made square on the smaller side, whatever the spec mode is. For example,
		// 800x600 becomes 600x600.
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Base on smaller side
		if (desiredWidth > desiredHeight) {
			desiredWidth = desiredHeight;
		} else {
			desiredHeight = desiredWidth;
		}

		setMeasuredDimension(desiredWidth, desiredHeight);
	}		

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);    

		// For w=600 and h=800: the centre is (300,400), the half side is 300, and the background
		// bounds are (0,100,600,700).
		centerX = w / 2;
		centerY = h / 2;
		int smallestSide = Math.min(w, h) / 2;
		mControlImage.setBounds(centerX - smallestSide, centerY - smallestSide, centerX + smallestSide, centerY + smallestSide);

		// The icon size scales with width against the 435 px reference. At w=870 the ratio is 2,
		// so an icon size of 60 gives 120 px.
		double ratio = (double) w / DEFAULT_CONTROL_SIZE;
		int buttonWidth = (int)Math.round(mIconSize * ratio);
		loadButtonImages(buttonWidth);
		mAlbumArtAnimator.setGeometry(w, h, mControlImage.copyBounds());
		refreshScreen();
	}

	public boolean isShowFullScreen() {
		return  mIsFullScreenMode && !mGestureTracker.isTouchOccurring() && isPlaying;
	}

	void loadButtonImages(final int buttonWidth) {
		int actualButtonWidth = buttonWidth;
		// always make buttons even for drawing sake
		if (actualButtonWidth % 2 == 1) { 
			actualButtonWidth -= 1; 
		}
		// Load the button images
		Resources res = mContext.getResources();
		ThemeManager themeManager = ThemeManager.getInstance();
		IconSet iconSet;
		if (themeManager != null) {
			iconSet = themeManager.getIconSet();
		} else {
			// can't get this icon set but fall back to defaults
			iconSet = new IconSet(mContext, themeManager);
		}
		mButtons[0] = new BitmapDrawable(res, iconSet.getIcon(WidgetType.Player, IconSet.Icon.Next));
		mButtons[1] = new BitmapDrawable(res, iconSet.getIcon(WidgetType.Player, IconSet.Icon.Infinite));
		mButtons[2] = new BitmapDrawable(res, iconSet.getIcon(WidgetType.Player, IconSet.Icon.Play_Pause));
		mButtons[3] = new BitmapDrawable(res, iconSet.getIcon(WidgetType.Player, IconSet.Icon.Repeat));
		mButtons[4] = new BitmapDrawable(res, iconSet.getIcon(WidgetType.Player, IconSet.Icon.Previous));
		mButtons[5] = new BitmapDrawable(res, iconSet.getIcon(WidgetType.Player, IconSet.Icon.Shuffle));
		mButtons[6] = new BitmapDrawable(res, iconSet.getIcon(WidgetType.Player, IconSet.Icon.Voice));
		mButtons[7] = new BitmapDrawable(res, iconSet.getIcon(WidgetType.Player, IconSet.Icon.Playlist));

		int halfButtonSize = Math.round(actualButtonWidth / 2f);
		// Uses getWidth(), so this needs a laid-out view. A buttonRadius of 0.7 at width 600 puts
		// icons 210 px from the centre.
		int buttonDistanceFromCenter = (int) (buttonRadius * getWidth() / 2f);

		int[] degrees = {0, 45, 90, 135, 180, 225, 270, 315};  // Positions of the buttons around the wheel
		for (int j = 0; j < 8; j++) {
			double theta = Math.toRadians(degrees[j]);
			// Sine is subtracted because screen y grows downward, so 90 degrees lands above the
			// centre at (centerX, centerY-210).
			int y = centerY - (int) (Math.sin(theta) * buttonDistanceFromCenter);
			int x = centerX + (int) (Math.cos(theta) * buttonDistanceFromCenter);

			mButtons[j].setBounds((x - halfButtonSize), (y - halfButtonSize), (x + halfButtonSize),(y + halfButtonSize));
		}
	}

	//////////////////////////////////////////////////////////////
	//             Utility Methods
	//////////////////////////////////////////////////////////////
	public void onTouchStart() {
		// A touch collapses full-screen art so the wheel becomes visible.
		mActiveButton = -1;  // none
		
		if (mIsFullScreenMode) {
			mAlbumArtAnimator.animateAlbumScreen(false, "touch start");
		}
		
		refreshScreen();
	}

	public void onTouchEnd() {
		mActiveButton = -1; // none
		
		if (mIsFullScreenMode && isPlaying) {
			// The art returns 2000 ms after the finger lifts, and only while playback continues.
			mAlbumArtAnimator.animateAlbumScreen(true, 2000, "touch end");  // go back after 2 seconds
		}
		
		refreshScreen();	
	}

	void toggleFullScreen() {
		// Toggling only happens while playing, and it vibrates to confirm.
		if (isPlaying) {
			mIsFullScreenMode = !mIsFullScreenMode;
			mAlbumArtAnimator.animateAlbumScreen(mIsFullScreenMode, "toggle fullscreen");
			
			Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(CarTunesApp.VIBRATE_TIME);
		}
	}

	// Check for drag and activate if needed.  Returns true if action was taken or not
	public boolean checkDrag(boolean performAction) {	
		// At width 600 a drag must exceed 120 px to count.
		int minDragLength = (int) (getWidth() / 5.0);  // 1/5th width
		
		boolean hit;
		if (mGestureTracker.getDragLength() > minDragLength) { 
			double theta = mGestureTracker.getDragAngle();
			// The drag angle is in degrees, matching the sector limits in activateButtonByAngle.
			activateButtonByAngle(theta, performAction);
			hit = true;
		} else {
			mActiveButton = -1;
			hit = false;
		}
		
		return hit;
	}

	boolean allowShortClick() {
		// Short clicks are blocked only while full-screen mode shows the art enlarged.
		return !mIsFullScreenMode || mAlbumArtAnimator.isCurrentlySmall();
	}

	// Checks for a short click within the control wheel and activates it.  Returns true if action was taken or not.  
	public boolean checkClick(boolean performAction) {

		boolean hit;
		float touchRadius = touchRadiusNormalized();

		// The ring test uses strict bounds, so touches exactly on either radius miss.
		if ((touchRadius > innerRadius) && (touchRadius < outerRadius)) {		// Touch hit wheel, not the hole or outside of image 
			double theta = mGestureTracker.getDragAngle(centerX, centerY);
			activateButtonByAngle(theta, performAction);
			hit = true;
		} else {
			hit = false;
		}

		return hit;	
	}

	@Override
	public boolean performLongClick()  {
		boolean hit = true;

		// In full-screen mode any long press toggles. Otherwise only a press inside the centre
		// hole does.
		if (mIsFullScreenMode)  {
			toggleFullScreen();	

		} else if (touchRadiusNormalized()  < innerRadius) {
			toggleFullScreen();
		} else {
			hit = false;
		}

		return hit;
	}

	/**
	 * As a side effect, this also resets centerX and centerY from the current size.
	 */
	float touchRadiusNormalized() {
		// Fetch control size and touch position
		float maxRadius = this.getWidth() / 2;
		centerX = this.getWidth() / 2;
		centerY = this.getHeight() / 2;

		float radiusInPixels = mGestureTracker.getDistanceFromPoint(centerX, centerY);  // Distance from center in pixels

		// Return distance as a percentage of maxRadius
		return radiusInPixels / maxRadius;
	}

	/**
	 * Each sector is 45 degrees wide and centred on its icon's angle. Shared edges go to the first
	 * matching branch, so exactly 22.5 picks the right button. For example, theta 100 selects
	 * index 2, play/pause. With performAction false, the button is only highlighted.
	 */
	void activateButtonByAngle(double theta, boolean performAction) {
		// Activate buttons
		if ((theta >= 337.5) || (theta <= 22.5)) {		// Right Button
			if (performAction) { mPlaybackFragment.doNext(); } 
			mActiveButton = 0;
		} else if ((theta >= 22.5) && (theta <= 67.5)) {	// Upper Right
			if (performAction) { mPlaybackFragment.toggleInfinitePlaylist(); }
			mActiveButton = 1;
		} else if ((theta >= 67.5) && (theta <= 112.5)) {		// Top Button
			if (performAction) { mPlaybackFragment.doPauseResume(); }
			mActiveButton = 2;
		} else if ((theta >= 112.5) && (theta <= 157.5)) {		// Upper Left
			if (performAction) { mPlaybackFragment.cycleRepeat(); }
			mActiveButton = 3;
		} else if ((theta >= 157.5) && (theta <= 202.5)) {		// Left Button
			if (performAction) { mPlaybackFragment.doPrev(); } 
			mActiveButton = 4;
		} else if ((theta >= 202.5) && (theta <= 247.5)) {		// Lower Left
			if (performAction) { mPlaybackFragment.toggleShuffle(); }
			mActiveButton = 5;
		} else if ((theta >= 247.5) && (theta <= 292.5)) {		// Bottom Button
			if (performAction) { mPlaybackFragment.doVoiceSearch(); }
			mActiveButton = 6;
		} else if ((theta >= 292.5) && (theta <= 337.5)) {		// Lower Right
			if (performAction) { mPlaybackFragment.doShowQueue(); }
			mActiveButton = 7;
		}

		refreshScreen();
	}


	//////////////////////////////////////////////////////////////
	//                         Drawing
	//////////////////////////////////////////////////////////////
	@Override
	protected void onDraw(Canvas canvas) {
		// The bottom layer is drawn first so the wheel and icons sit on top of it.
		mAlbumArtAnimator.drawBottomLayer(canvas);  // Draws screen behind the overlay and button wheel

		// The wheel and icons are skipped only while full screen is showing and the overlay is
		// opaque.
		if (!isShowFullScreen() || !mAlbumArtAnimator.isOverlayOpaque()) {   // don't draw buttons if alpha is high
			// Only a BitmapDrawable background is drawn here. Other drawable types are skipped.
			if ((mControlImage != null) && (mControlImage instanceof BitmapDrawable)) {
				mControlImage.draw(canvas); // background of image is always shown in wheel
			}

			for(int j = 0; j < 8; j++) {
				// The pressed state wins. After that, voice uses its own tint and playlist always
				// uses the disabled tint.
				Paint tintPaint = mTintNormal;
				if (j == mActiveButton) {
					tintPaint = mTintPressed;
				} else if (j == 0 && !isPlaying) { 			// skip
					tintPaint = mTintDisabled;
				} else if (j == 1 && shuffleMode != 2) { 	// infinite
					tintPaint = mTintDisabled;
				} else if (j == 2 && !isPlaying) { 			// play
					tintPaint = mTintDisabled;
				} else if (j == 3 && repeatMode == ShuffleMode.REPEAT_NONE) { 	// repeat
					tintPaint = mTintDisabled;
				} else if (j == 4 && !isPlaying) { 			// back
					tintPaint = mTintDisabled;
				} else if (j == 5 && shuffleMode != 1) {	// shuffle
					tintPaint = mTintDisabled;
				} else if (j == 6) {						// voice
					tintPaint = mTintVoice;
				} else if (j == 7) { 						// playlist
					tintPaint = mTintDisabled;
				}

				final Rect buttonBounds = mButtons[j].getBounds();
				// A null source rect scales the whole bitmap into the icon's bounds.
				canvas.drawBitmap(mButtons[j].getBitmap(), null, buttonBounds, tintPaint);
			}
		}  

		// Draw animated layer over top
		mAlbumArtAnimator.drawOverlayLayer(canvas);

		// Draw drag line
		if (mGestureTracker.isTouchOccurring() && mGestureTracker.getDragLength() > 20) {
			// The yellow glowing paint from the constructor traces the drag once it passes 20 px.
			canvas.drawLine(mGestureTracker.getTouchStartX(), mGestureTracker.getTouchStartY(), mGestureTracker.getTouchEndX(), mGestureTracker.getTouchEndY(), mPaint);
		}
	}
}
