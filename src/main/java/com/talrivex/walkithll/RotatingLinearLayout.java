package com.talrivex.walkithll;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

public class RotatingLinearLayout extends LinearLayout {

	private double mBearing;			// compass heading from north
	private double mRadians;			// ditto in radians
	private int    mWidthPix, mHeightPix;  	// screen width, height in pixels
	private int    mNewWidth;
	private int    mNewHeight;
	
	
	/**
	 * Sizes come from the whole display, not this view's bounds, and are read only once, here.
	 */
	public RotatingLinearLayout(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		// get screen parameters
		DisplayMetrics dm = pContext.getResources().getDisplayMetrics();
		mWidthPix  = dm.widthPixels;
		mHeightPix = dm.heightPixels;
	}
	
	/**
	 * Only recomputes sizes; callers must trigger a redraw themselves.
	 */
	public void setBearing(double pBearing) {
		mBearing = pBearing;
		mRadians = mBearing * 3.1415926/180.0;
		// calcute new width, height for canvas rotation
		float sinalpha = (float)Math.sin(mRadians);
		float cosalpha = (float)Math.cos(mRadians);
		// Absolute values keep the box size the same for opposite headings.
		if (sinalpha < 0) sinalpha = -sinalpha;
		if (cosalpha < 0) cosalpha = -cosalpha;
		// Bounding box of the screen rotated by the bearing, e.g. 480x800 at 90 degrees gives
		// 800x480, at 0 degrees stays 480x800.
		mNewWidth = (int)(mWidthPix*cosalpha + mHeightPix*sinalpha);
		mNewHeight = (int)(mWidthPix*sinalpha + mHeightPix*cosalpha);
	}

	/**
	 * Override to provide the 2D transformation first.
	 * Rotate to appropriate orientation, then scale in x and y to make sure
	 * the original width x height is filled (ensures no white space).
	 */
	@Override
	protected void dispatchDraw(Canvas pCanvas) {
		final float cenx = getWidth()>>1; //  >>1 means integer divide by two
		final float ceny = getHeight()>>1;

		// Negative bearing turns content against the heading, about the view centre.
		pCanvas.rotate((float)-mBearing, cenx , ceny );		
		final float wscale = (float)mNewWidth / (float)mWidthPix;
		final float hscale = (float)mNewHeight / (float)mHeightPix;
		final float scale = Math.max(wscale, hscale);
		// Uniform scale keeps proportions, e.g. 800/480 ≈ 1.67 at 90 degrees.
		pCanvas.scale(scale, scale, cenx, ceny);
		super.dispatchDraw(pCanvas);
		}

	
	/**
	 * Measures against the full screen width and the screen height
	 * less 30 pixels, keeping the modes of the given specs.
	 */
	@Override
	protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {

		final int specWidthMode = MeasureSpec.getMode(pWidthMeasureSpec);
		final int specHeightMode = MeasureSpec.getMode(pHeightMeasureSpec);

		super.onMeasure(MeasureSpec.makeMeasureSpec(mWidthPix, specWidthMode),MeasureSpec.makeMeasureSpec(mHeightPix-30, specHeightMode));
	}
	
}
