/*
 * Draws a circular progress indicator from styled attributes that are read once in the
 * constructor. The constructor sets up two paints, setProgress clamps the value and asks for a
 * redraw, and onDraw recomputes the bounding oval from the current size on every pass. The light
 * grey bottom paint copies the main paint's width and style, so the background ring matches in
 * both ring and sector modes.
 */
package com.genius.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calmenia.R;

/**
 * A round progress bar: an arc of progress out of max, drawn over a faint full ring when
 * Show_Bottom is set. Attributes: max, fill (a filled sector instead of a ring), Paint_Width,
 * Paint_Color, Show_Bottom, Inside_Interval (the margin inside the view).
 */
public class RoundProgressBar extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBottomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private int mMax;
	private int mProgress = 0;
	private boolean mFill;
	private boolean mShowBottom;
	private int mInsideInterval;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		mMax = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		mFill = a.getBoolean(R.styleable.RoundProgressBar_fill, false);
		// The dimension comes back in pixels, and the default is 4 when the attribute is unset.
		float width = a.getDimension(R.styleable.RoundProgressBar_Paint_Width, 4);
		int color = a.getColor(R.styleable.RoundProgressBar_Paint_Color, Color.rgb(46, 125, 50));
		mShowBottom = a.getBoolean(R.styleable.RoundProgressBar_Show_Bottom, true);
		mInsideInterval = (int) a.getDimension(R.styleable.RoundProgressBar_Inside_Interval, 0);
		a.recycle();
		mPaint.setColor(color);
		mPaint.setStrokeWidth(width);
		mPaint.setStyle(mFill ? Paint.Style.FILL : Paint.Style.STROKE);
		mBottomPaint.setColor(Color.LTGRAY);
		mBottomPaint.setStrokeWidth(width);
		mBottomPaint.setStyle(mPaint.getStyle());
	}

	public void setProgress(int progress) {
		// Clamps into 0..mMax, so with max 100 a value of 150 stores 100 and draws a full circle,
		// and a negative value stores 0.
		mProgress = Math.max(0, Math.min(progress, mMax));
		invalidate();
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// In stroke mode half the stroke width is added to the margin, because a stroke is centred
		// on the oval's edge. With width 4 and no interval the oval sits 2px in from each side, so
		// the line stays inside the view.
		float inset = mInsideInterval + (mFill ? 0 : mPaint.getStrokeWidth() / 2);
		mOval.set(inset, inset, getWidth() - inset, getHeight() - inset);
		if (mShowBottom) {
			canvas.drawArc(mOval, 0, 360, mFill, mBottomPaint);
		}
		// Starts at -90 degrees (the top) and sweeps clockwise by the progress share of 360: 25 of
		// 100 sweeps 90 degrees. Passing mFill as useCenter draws a pie slice in fill mode.
		canvas.drawArc(mOval, -90, 360f * mProgress / mMax, mFill, mPaint);
	}
}
